/*
 * Forwards account requests to the server through an RMI proxy and routes the server's
 * ListenerMessages for AccountListener to an internal dispatcher. The dispatcher records state
 * from the answers (the offered hash mechanisms and the user entity), then passes each call on to
 * the registered listeners. These callbacks run in arrival order on one daemon thread, away from
 * the networking thread.
 */
package zenratia.net.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.account.base.HashAuthenticator;
import com.simsilica.es.EntityId;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.net.ListenerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;

/**
 *  The client's account session: asks the server over RMI and hands the
 *  server's answers (challenge, login and account status) to the listeners,
 *  one at a time on a thread of its own.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    /**
     * Copy-on-write, so iteration works on a snapshot and a listener can add or remove listeners
     * while it is being called.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Daemon, so a pending callback never keeps the JVM running.
     */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Account Callbacks");
        t.setDaemon(true);
        return t;
    });
    private AccountSession remote;
    private volatile List<String> caps;
    private volatile EntityId userEntity;

    public AccountClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        s.getClient().addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                ListenerMessage msg = (ListenerMessage)m;
                if( msg.isFor(AccountListener.class) ) {
                    // Queued rather than invoked here, which keeps listener work and the
                    // synchronous getUserEntity call off the thread that receives messages.
                    callbacks.execute(() -> msg.invoke(dispatcher));
                }
            }
        }, ListenerMessage.class);
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        // Callbacks already queued still run after shutdown; new ones are no longer accepted.
        callbacks.shutdown();
        super.terminate(s);
    }

    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }

    public void removeAccountListener( AccountListener l ) {
        listeners.remove(l);
    }

    /**
     * Synchronized so concurrent first callers share a single proxy.
     */
    protected synchronized AccountSession remote() {
        if( remote == null ) {
            remote = EntityDataClientService.remoteObject(getService(RmiClientService.class), AccountSession.class);
        }
        return remote;
    }

    /**
     *  The hash mechanisms of the last challenge (empty before it).
     */
    public List<String> getCaps() {
        return caps == null ? List.of() : caps;
    }

    @Override
    public void requestChallenge() {
        remote().requestChallenge();
    }

    @Override
    public void login( String userId, Map<String, Object> credentials ) {
        // Copied into a HashMap so the same map class is sent whatever Map implementation the
        // caller passes.
        remote().login(userId, new HashMap<>(credentials));
    }

    @Override
    public void createAccount( String userId, Map<String, Object> credentials ) {
        remote().createAccount(userId, new HashMap<>(credentials));
    }

    /**
     *  Creates an account with the password hashed by each mechanism the server
     *  listed in its challenge; the answer comes as accountStatus().
     */
    public void createAccount( String userId, String password ) {
        Map<String, Object> creds = new HashMap<>();
        // Only HashAuthenticator.SHA512 is filled in. If the last challenge named no such
        // mechanism, or no challenge has arrived yet, an empty credential map is sent.
        for( String cap : getCaps() ) {
            if( cap.equals(HashAuthenticator.SHA512.getName()) ) {
                creds.put(cap, HashAuthenticator.SHA512.hash(password));
            }
        }
        createAccount(userId, creds);
    }

    @Override
    public EntityId getUserEntity() {
        // Cached after the first remote call; loginStatus clears it on each login answer.
        if( userEntity == null ) {
            userEntity = remote().getUserEntity();
        }
        return userEntity;
    }

    @Override
    public EntityId getWorldEntity() {
        // Not cached, so every call is a round trip to the server.
        return remote().getWorldEntity();
    }

    @Override
    public void enterWorld( EntityId characterId ) {
        remote().enterWorld(characterId);
    }

    private final AccountListener dispatcher = new AccountListener() {
        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            // Stored before the listeners run, so getCaps inside a listener already returns the
            // new list.
            AccountClientService.this.caps = caps;
            for( AccountListener l : listeners ) {
                l.challenge(randomSalt, caps);
            }
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            // Cleared so a failed or repeated login can't leave the previous user's entity behind.
            // On success it is fetched again before the listeners are told, so they read the
            // cached value without another round trip.
            userEntity = null;
            if( loggedIn ) {
                getUserEntity();
            }
            for( AccountListener l : listeners ) {
                l.loginStatus(loggedIn, message);
            }
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }
    };
}
