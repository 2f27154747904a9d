package zenratia.net;

import java.util.Map;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

/**
 *  The account part of a connection: login, account creation, the logged in
 *  user and entering the world with one of the user's characters.  Answers to
 *  the asynchronous calls come back through AccountListener.
 */
public interface AccountSession {

    /**
     *  Asks the server to send its challenge (AccountListener.challenge).
     */
    @Asynchronous
    public void requestChallenge();

    /**
     *  Logs in with credentials: "token" for single player, else the name of a
     *  hash mechanism mapped to hash(randomSalt + hash(password)).
     */
    @Asynchronous
    public void login( String userId, Map<String, Object> credentials );

    /**
     *  Creates an account; credentials map a hash mechanism name to hash(password).
     */
    @Asynchronous
    public void createAccount( String userId, Map<String, Object> credentials );

    /**
     * Not asynchronous, so the caller blocks until the server answers. The client service caches
     * the result until the next loginStatus.
     */
    public EntityId getUserEntity();

    /**
     * Blocks until the server answers, and it is not cached on the client.
     */
    public EntityId getWorldEntity();

    /**
     *  Puts the character into the world as the player's avatar; it has a
     *  SpawnPosition when this returns.  Throws if the character can't be used.
     */
    public void enterWorld( EntityId characterId );
}
