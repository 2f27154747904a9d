package zenratia.net;

import java.util.List;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  The server's answers to the account session: the login challenge and the
 *  outcome of a login or of an account creation.
 */
public interface AccountListener {

    /**
     *  Sent once connected: the salt to hash the password hash with and the
     *  hash mechanisms the server accepts.
     */
    @Asynchronous
    public void challenge( String randomSalt, List<String> caps );

    /**
     * Answers login. The client service clears its cached user entity on every call.
     */
    @Asynchronous
    public void loginStatus( boolean loggedIn, String message );

    /**
     * Answers createAccount.
     */
    @Asynchronous
    public void accountStatus( boolean success, String message );
}
