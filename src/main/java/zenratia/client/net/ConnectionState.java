/*
 * Owns one network client to a game server and the client services registered with it, and turns
 * connection events into state machine triggers. Construction registers the serializers, creates
 * the client and adds the services. Attaching the state starts a daemon thread that connects.
 * ConnectionObserver then fires success and starts another thread that syncs the clock and asks
 * for a login challenge. getService finds local services by type, or builds remote session proxies
 * over RMI on first request and caches them. Once close has set closing, every later trigger is
 * dropped, so a deliberate shutdown reports no disconnect.
 */
package zenratia.client.net;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.Network;
import com.jme3.network.NetworkClient;
import com.jme3.network.service.ClientService;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fsm.StateMachine;
import com.simsilica.mworld.client.WorldClientService;
import com.simsilica.net.client.BodyPositionClientService;
import com.simsilica.net.client.ChatClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.net.NetSerializers;
import zenratia.net.TimeSession;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;

/**
 *  The connection to a game server and its client services.  The services exist
 *  from construction; the connection is made off the render thread once
 *  attached.  Fires "success" on the state machine when connected and
 *  "disconnect" (with the DisconnectInfo, Throwable or message) when the
 *  connection fails or drops, both on the application thread.
 */
public class ConnectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    private final StateMachine<String, String> fsm;
    private final String host;
    private final int port;
    private final NetworkClient client;
    /**
     * Copy-on-write, so getService can iterate from any thread while services are added; it
     * mirrors the client's own service list so services can be looked up by type.
     */
    private final List<ClientService> services = new CopyOnWriteArrayList<>();
    /**
     * Holds one remote proxy per session type, so repeated lookups share one proxy.
     */
    private final Map<Class<?>, Object> remoteSessions = new ConcurrentHashMap<>();
    private volatile long timeOffset;
    private volatile boolean closing;
    /**
     * Reads the volatile offset on each call, so time sources handed out earlier follow later
     * syncs; before syncTime runs the offset is 0 and this is simply the local clock.
     */
    private final TimeSource remoteTime = () -> System.nanoTime() + timeOffset;

    public ConnectionState( StateMachine<String, String> fsm, String host, int port, Supplier<String> tokenSupplier ) {
        this.fsm = fsm;
        this.host = host;
        this.port = port;
        NetSerializers.register();
        this.client = Network.createClient(NetSerializers.GAME_NAME, NetSerializers.PROTOCOL_VERSION);
        client.addClientStateListener(new ConnectionObserver());
        addService(new RpcClientService());
        addService(new RmiClientService());
        addService(new EntityDataClientService());
        addService(new AccountClientService());
        addService(new GameSessionClientService());
        addService(new WorldClientService());
        addService(new ChatClientService());
        addService(new BodyPositionClientService());
    }

    public void addService( ClientService service ) {
        services.add(service);
        // Added to both the local list and the client's manager, so the service is found by
        // getService and also runs with the connection.
        client.getServices().addService(service);
    }

    /**
     *  Returns the first client service that is an instance of the type, else the
     *  server's session of that type (CharacterSession, DataSession), else null.
     */
    public <T> T getService( Class<T> type ) {
        // Local services are checked first, in the order they were added, so the earliest match of
        // a supertype wins.
        for( ClientService s : services ) {
            if( type.isInstance(s) ) {
                return type.cast(s);
            }
        }
        // Only these three session types get proxies; any other unmatched type returns null. The
        // inner getService call finds the RMI service in the local list.
        if( type == CharacterSession.class || type == DataSession.class || type == TimeSession.class ) {
            return type.cast(remoteSessions.computeIfAbsent(type,
                    k -> EntityDataClientService.remoteObject(getService(RmiClientService.class), k)));
        }
        return null;
    }

    public EntityData getEntityData() {
        return getService(EntityDataClientService.class).getEntityData();
    }

    /**
     *  The server's time in nanoseconds as estimated here.
     */
    public TimeSource getRemoteTimeSource() {
        return remoteTime;
    }

    public void close() {
        // Set before closing, so the disconnect event that closing produces is not passed to the
        // state machine.
        closing = true;
        if( client.isStarted() ) {
            client.close();
        }
    }

    @Override
    protected void initialize( Application app ) {
        // Connecting blocks, so it runs on its own daemon thread, which also cannot keep the JVM
        // alive at exit.
        Thread t = new Thread(this::connect, "Connecting:" + host + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    protected void connect() {
        try {
            log.info("Connecting to:" + host + ":" + port);
            // The same port is used for both the TCP and the UDP channel.
            client.connectToServer(host, port, port);
            client.start();
        } catch( Exception e ) {
            log.error("Error connecting to:" + host + ":" + port, e);
            // A failed connect is reported as a disconnect carrying the exception.
            trigger("disconnect", e);
        }
    }

    protected void trigger( String trigger, Object payload ) {
        if( closing ) {
            return;
        }
        // When the state is attached, the trigger is queued onto the application thread; otherwise
        // it fires directly on the calling thread.
        Application app = getApplication();
        if( app != null ) {
            app.enqueue(() -> fsm.trigger(trigger, payload));
        } else {
            fsm.trigger(trigger, payload);
        }
    }

    /**
     *  Estimates the offset of the server clock from the round trip of a call.
     */
    protected void syncTime() {
        TimeSession time = getService(TimeSession.class);
        // Of three timed calls, only the fastest round trip sets the offset, taking the server
        // clock as read halfway through: start 1000, end 1200 and server 5100 give an offset of
        // 5100 - 1100 = 4000.
        long best = Long.MAX_VALUE;
        for( int i = 0; i < 3; i++ ) {
            long start = System.nanoTime();
            long server = time.getServerTime();
            long end = System.nanoTime();
            if( end - start < best ) {
                best = end - start;
                timeOffset = server - (start + end) / 2;
            }
        }
        log.info("Time offset:" + timeOffset + " round trip:" + best);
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

    private class ConnectionObserver implements ClientStateListener {

        @Override
        public void clientConnected( Client c ) {
            log.info("Connected to:" + host + ":" + port);
            // Queued before the session thread starts, so success reaches the state machine ahead
            // of any disconnect that thread reports.
            trigger("success", host);
            // Off the networking thread: these calls wait for the server's answers
            Thread t = new Thread(() -> {
                try {
                    syncTime();
                    getService(AccountClientService.class).requestChallenge();
                } catch( RuntimeException e ) {
                    log.error("Error starting session", e);
                    trigger("disconnect", e);
                }
            }, "Session Start");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void clientDisconnected( Client c, DisconnectInfo info ) {
            log.info("Disconnected:" + info);
            // A null info is replaced by a message, so the disconnect payload is never null.
            trigger("disconnect", info != null ? info : "Connection closed.");
        }
    }
}
