package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;

import zenratia.client.ZenratiaConfig;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages an instance of the game server.
 *
 */
public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    private WorldManager worldManager;
    private GameServer gameServer;
    private int port;
    private boolean singlePlayer;
    private Supplier<String> tokenSupplier;
    private GameSystemManager systems;
    private EntityData ed;

    private VersionedHolder<String> hostingState = new VersionedHolder<>("");
    private VersionedHolder<String> connectionCount = new VersionedHolder<>("");

    private ConnectionListener connectionListener = new ConnectionObserver();

    private Runnable startedCallback;

    public HostedGameState( WorldManager worldManager, int port, String description, boolean singlePlayer,
                            Supplier<String> tokenSupplier ) {

        try {
            this.worldManager = worldManager;
            this.singlePlayer = singlePlayer;
            this.port = port;
            this.tokenSupplier = tokenSupplier;
            InetAddress address = null;

            // The binding is set before the GameServer is built so mods see the mode from the
            // start.
            worldManager.getModManager().setGlobalBinding("singlePlayer", singlePlayer);

            gameServer = new GameServer(worldManager, tokenSupplier, address, port, description, ZenratiaConfig.getInstance().getStartupSettings());

            this.systems = gameServer.getSystems();
            this.ed = worldManager.getEntityData();

            gameServer.getServer().addConnectionListener(connectionListener);

        } catch( IOException e ) {
            throw new RuntimeException("Error creating server", e);
        }
    }

    /**
     *  Sets a callback that will be run when the server has finished startup.
     */
    public HostedGameState onStarted( Runnable r ) {
        this.startedCallback = r;
        return this;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public VersionedObject<String> getHostingState() {
        return hostingState;
    }

    public VersionedObject<String> getConnectionCount() {
        return connectionCount;
    }

    public void startGame() {
        log.info("startGame()");
    }

    public void close() {
        close("Shutting down.");
    }

    public synchronized void close( String message ) {
        // gameServer is nulled after closing, so repeated close calls, such as from cleanup, do
        // nothing.
        if( gameServer == null ) {
            return;
        }
        gameServer.close(message);
        hostingState.setObject("Offline");
        gameServer = null;
        worldManager.close();
    }

    @Override
    protected void initialize( Application app ) {

        // Only one HostedGameState may be attached; a second one finds the first through getState
        // and fails here.
        if( getState(HostedGameState.class) != this ) {
            throw new RuntimeException("More than one HostState is not allowed.");
        }

        // Start the server on its own thread and report back on the
        // application thread once it is up.
        Thread t = new Thread(()->{
            // start runs off the application thread, so state holders are updated only through
            // enqueue. close() takes the same lock, so a state closed first starts no server and
            // one closed meanwhile waits to close the started server.
            synchronized( this ) {
                if( gameServer == null ) {
                    return;
                }
                gameServer.start();
            }
            app.enqueue(()->{
                if( gameServer == null ) {
                    return;
                }
                hostingState.setObject("Online");
                resetConnectionCount();
            });
            // The callback is queued after the Online update, so it sees the server already marked
            // online.
            if( startedCallback != null ) {
                app.enqueue(startedCallback);
            }
        }, "Host Startup");
        // Daemon so a startup still in progress does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    protected void resetConnectionCount() {
        // The count is read from the live connection list rather than kept as a counter, so adds
        // and removes can never drift. Once closed there is nothing left to count.
        if( gameServer == null ) {
            return;
        }
        connectionCount.setObject(String.valueOf(gameServer.getServer().getConnections().size()));
    }

    private class ConnectionObserver implements ConnectionListener {

        // Called on the network thread: the count is reset on the application thread, which
        // reads it.
        public void connectionAdded( Server server, HostedConnection conn ) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }

        public void connectionRemoved( Server server, HostedConnection conn ) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }
    }
}
