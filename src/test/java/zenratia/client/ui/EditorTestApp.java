package zenratia.client.ui;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.net.AccountListener;
import zenratia.net.CharacterSession;
import zenratia.net.GameSession;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.server.GameServer;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  A headless client for the editor tests: the stand-in server on loopback, a logged-in
 *  character in the world, and the GUI states the player menu's editors look up.  The game
 *  session and player menu states keep only what the editors use (no world view, no menu window).
 */
public class EditorTestApp implements AutoCloseable {

    public final SimpleApplication app;
    private GameServer server;
    private ConnectionState conn;
    private GeometryFactory geoms;

    public EditorTestApp( File dir ) throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
                ready.countDown();
            }
        };
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        assertTrue(ready.await(30, TimeUnit.SECONDS));

        int port;
        try( ServerSocket s = new ServerSocket(0) ) {
            port = s.getLocalPort();
        }
        WorldManager world = WorldManager.createWorld(new WorldLibrary(dir).createWorldInfo("Test", "Islands", 7));
        server = new GameServer(world, Suppliers.ofInstance("token"), null, port, "test", new HashMap<>());
        server.start();
        StateMachine<String, String> fsm = new StateMachine<>();
        fsm.setStart("Connecting").addTransition("success", "Connected");
        fsm.addDefaultTermination("disconnect");
        fsm.start("test");
        conn = new ConnectionState(fsm, "127.0.0.1", port, null);
        conn.addService(new zenratia.client.net.FabricIndexSetup(app));
        AccountClientService account = conn.getService(AccountClientService.class);
        CountDownLatch login = new CountDownLatch(1);
        account.addAccountListener(new AccountListener() {
            public void challenge( String salt, java.util.List<String> caps ) {
                account.login("me@here", Map.of("token", "token"));
            }
            public void loginStatus( boolean ok, String message ) {
                login.countDown();
            }
            public void accountStatus( boolean ok, String message ) {
            }
        });
        call(() -> {
            InputStream in = getClass().getResourceAsStream("/materials.mset");
            geoms = new ZenratiaGeometryFactory(true, MaterialRegistry.loadCompiledMaterials(app.getAssetManager(), in));
            app.getStateManager().attach(conn);
            return null;
        });
        assertTrue(login.await(20, TimeUnit.SECONDS));
        EntityId hero = conn.getService(CharacterSession.class).createCharacter("Maker", new EntityComponent[0]);
        account.enterWorld(hero);
        attach(new GuiState(), new PerspectiveGuiState(), new OptionPanelState(), new Session(), new Menu());
    }

    public GameSession session() {
        return conn.getService(GameSessionClientService.class);
    }

    /** Runs on the app thread and waits for the answer. */
    public <T> T call( Callable<T> task ) throws Exception {
        java.util.concurrent.Future<T> f = app.enqueue(task);
        for( int i = 0; i < 1500 && !f.isDone(); i++ ) {
            Thread.sleep(20);
        }
        assertTrue(f.isDone(), "App thread did not answer");
        return f.get();
    }

    /** Attaches the states and lets them initialize. */
    public void attach( AppState... states ) throws Exception {
        call(() -> { app.getStateManager().attachAll(states); return null; });
        call(() -> null);
    }

    /** The first spatial of the type under the root, depth first. */
    public static <T> T find( com.jme3.scene.Spatial root, Class<T> type ) {
        java.util.List<T> found = new java.util.ArrayList<>();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                found.add(type.cast(s));
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** A private field of a state (its lists and fields are what the user sees and clicks). */
    @SuppressWarnings("unchecked")
    public static <T> T field( Object owner, String name ) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(owner);
    }

    /** Polls the condition on the app thread (frames run in between) until it holds. */
    public void waitFor( Callable<Boolean> test ) throws Exception {
        for( int i = 0; i < 250; i++ ) {
            if( call(test) ) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Condition not reached");
    }

    @Override
    public void close() {
        app.stop(true);
        conn.close();
        server.close("Test over.");
    }

    /** The game session with only its session, entity data and geometry factory. */
    private class Session extends GameSessionState {
        Session() {
            super(null, true);
        }
        public void stateAttached( AppStateManager stateManager ) {
        }
        public void stateDetached( AppStateManager stateManager ) {
        }
        protected void initialize( Application app ) {
        }
        protected void onEnable() {
        }
        protected void onDisable() {
        }
        public GameSession getGameSession() {
            return session();
        }
        public GeometryFactory getModelGeometryFactory() {
            return geoms;
        }
    }

    /** The player menu without its window and its other submenus. */
    private static class Menu extends PlayerMenuState {
        private final com.simsilica.lemur.Container window = new com.simsilica.lemur.Container();
        public com.simsilica.lemur.Container getWindow() {
            return window;
        }
        protected void initialize( Application app ) {
        }
        protected void cleanup( Application app ) {
        }
        public void show() {
        }
        public void hide() {
        }
    }
}
