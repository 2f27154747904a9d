/*
 * Relays game session calls from the client to the server and passes the server's callbacks on to
 * local listeners. Each GameSession method forwards through a remote proxy that is fetched from
 * the RMI client service on first use. Incoming ListenerMessages aimed at GameSessionListener are
 * invoked on the private dispatcher, which records the avatar and then calls every registered
 * listener. The avatar field is shared: the dispatcher writes it from callbacks, and getAvatar
 * asks the server for it only while it is still null.
 */
package zenratia.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.net.ListenerMessage;

import zenratia.es.MovementInput;
import zenratia.net.AssemblyBlueprintData;
import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

/**
 *  The client's game session: calls go to the server over RMI; the server's
 *  avatar, console messages, prompts and options reach the listeners on the
 *  networking thread.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {

    /**
     * A copy-on-write list lets listeners be added or removed from any thread while the dispatcher
     * loops over them; each loop sees the list as it was when the loop began.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();
    private GameSession remote;
    /**
     * Volatile so an avatar written by the dispatcher on the message thread is seen by callers of
     * getAvatar on other threads.
     */
    private volatile EntityId avatar;

    public GameSessionClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        s.getClient().addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                // The cast holds because this listener is registered only for
                // ListenerMessage.class.
                ListenerMessage msg = (ListenerMessage)m;
                // Listener messages for other listener types arrive here too and are ignored.
                if( msg.isFor(GameSessionListener.class) ) {
                    msg.invoke(dispatcher);
                }
            }
        }, ListenerMessage.class);
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    /**
     * Synchronized so callers racing on the first call end up sharing a single proxy; the lookup
     * goes through getService, so an RmiClientService must be available from this service's
     * manager.
     */
    protected synchronized GameSession remote() {
        if( remote == null ) {
            remote = EntityDataClientService.remoteObject(getService(RmiClientService.class), GameSession.class);
        }
        return remote;
    }

    @Override
    public EntityId getAvatar() {
        // The server is asked only while no avatar is known; after that, the id stored here or by
        // a setAvatar callback is returned without a remote call, and a later callback replaces
        // it.
        if( avatar == null ) {
            avatar = remote().getAvatar();
        }
        return avatar;
    }

    @Override
    public void setMovementInput( MovementInput input ) {
        remote().setMovementInput(input);
    }

    @Override
    public void executeCommand( String command, EntityId target, Object... args ) {
        remote().executeCommand(command, target, args);
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        remote().runAction(target, action, args);
    }

    @Override
    public void executeShell( String command ) {
        remote().executeShell(command);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return remote().getCellArray(id);
    }

    @Override
    public void saveBlueprintData( BlueprintData data ) {
        remote().saveBlueprintData(data);
    }

    @Override
    public void saveAssemblyBlueprintData( AssemblyBlueprintData data ) {
        remote().saveAssemblyBlueprintData(data);
    }

    @Override
    public void saveClothingData( ClothingData data ) {
        remote().saveClothingData(data);
    }

    private final GameSessionListener dispatcher = new GameSessionListener() {
        @Override
        public void setAvatar( EntityId id ) {
            // Stored before the listeners run, so a listener that calls getAvatar during the
            // callback gets the new id without a remote call.
            avatar = id;
            for( GameSessionListener l : listeners ) {
                l.setAvatar(id);
            }
        }

        @Override
        public void newConsoleMessage( String message ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(message);
            }
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options);
            }
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options,
                                 Option<EntityId> closeOption ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options, closeOption);
            }
        }
    };
}
