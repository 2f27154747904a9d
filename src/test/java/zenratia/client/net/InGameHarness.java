package zenratia.client.net;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppState;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.jme3.scene.SceneGraphVisitor;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;

import zenratia.client.GameSessionState;
import zenratia.client.Main;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.ActivationInputState;
import zenratia.net.CharacterSession;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  The program headless in a single-player world: a new character created
 *  through the lobby's session and played until the game session runs.
 */
public class InGameHarness {

    public final Main app;
    public GameSessionState session;
    public EntityId avatar;
    /**
     * Written on the app thread by the counting state and read by checks that capture it from the
     * test thread.
     */
    private volatile long frames;

    private InGameHarness( Main app ) {
        this.app = app;
    }

    private static InGameHarness shared;

    /**
     *  One game for all tests of a run: the style script alone takes many
     *  seconds to load, and single player always uses port 8969.
     */
    public static synchronized InGameHarness shared() throws Exception {
        if( shared == null ) {
            Path temp = java.nio.file.Files.createTempDirectory("ingame");
            shared = start(temp);
            // No test stops the shared game, so it is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
        }
        // Brings the game back into play for each caller, whatever menu the last test left open.
        shared.call(() -> { shared.session.trigger(GameSessionState.T_RETURN_TO_GAME); return null; });
        return shared;
    }

    private static InGameHarness start( Path temp ) throws Exception {
        // The settings file lives in the temp folder, so the harness writes only there.
        System.setProperty(ZenratiaConfig.SETTINGS_PROPERTY, temp.resolve("startup.properties").toString());
        Main app = new Main();
        AppSettings settings = new AppSettings(true);
        // The program's own window size (Main), so the screens fit as they do for a player
        settings.setResolution(1280, 720);
        // Headless, with no audio device.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        InGameHarness h = new InGameHarness(app);
        // Counts update calls, one per frame, for waitFrames.
        app.getStateManager().attach(new AbstractAppState() {
            @Override
            public void update( float tpf ) {
                h.frames++;
            }
        });
        // The world is made on disk directly, without going through the world list screens.
        WorldManager world = WorldManager.createWorld(new WorldLibrary(temp.toFile()).createWorldInfo("Test", "Islands", 7));
        // NetworkState must have initialized before single player can start.
        h.waitFor(() -> app.getStateManager().getState(NetworkState.class).isInitialized());
        h.call(() -> { app.getStateManager().getState(NetworkState.class).startSinglePlayer(world, null); return null; });
        h.waitFor(() -> { LobbyState lobby = app.getStateManager().getState(LobbyState.class);
                          return lobby != null && lobby.isEnabled(); });
        LobbyState lobby = h.call(() -> app.getStateManager().getState(LobbyState.class));
        CharacterSession chars = h.call(() -> app.getStateManager().getState(ConnectionState.class).getService(CharacterSession.class));
        // Made over the session's service instead of the creation screens. The lobby knows it only
        // once its entity data holds the entity.
        EntityId hero = chars.createCharacter("Hero", new EntityComponent[0]);
        h.waitFor(() -> lobby.getEntityData().getEntity(hero) != null);
        h.call(() -> { lobby.play(lobby.getEntityData().getEntity(hero, com.simsilica.es.Name.class)); return null; });
        h.waitFor(() -> { GameSessionState s = app.getStateManager().getState(GameSessionState.class);
                          return s != null && s.isInitialized() && s.isEnabled(); });
        h.session = h.call(() -> app.getStateManager().getState(GameSessionState.class));
        // The player menu's submenus register themselves as their states initialize
        for( Class<? extends AppState> type : List.of(zenratia.client.ui.JournalState.class, zenratia.client.ui.MapViewState.class,
                                                        zenratia.client.ui.PropertyManagementState.class,
                                                        zenratia.client.ui.character.CharacterMenuState.class) ) {
            // Each submenu state must be attached and initialized before the menu is complete.
            h.waitFor(() -> app.getStateManager().getState(type) != null && app.getStateManager().getState(type).isInitialized());
        }
        h.avatar = h.call(() -> h.session.getGameSession().getAvatar());
        // Keys and mouse reach the game once the world around the player has loaded
        h.waitFor(() -> app.getStateManager().getState(ActivationInputState.class).isEnabled());
        return h;
    }

    /** Runs the code on the app thread and returns its result. */
    public <T> T call( Callable<T> code ) throws Exception {
        // Wrapped: the engine's task reports a null result as a timeout.
        return app.enqueue(() -> java.util.Optional.ofNullable(code.call())).get(120, TimeUnit.SECONDS).orElse(null);
    }

    /** Waits, checking on the app thread, until the test holds. */
    public void waitFor( BooleanSupplier test ) throws Exception {
        // 4800 sleeps of 50 ms: about 240 s, plus the time each check takes.
        for( int i = 0; i < 4800; i++ ) {
            if( call(test::getAsBoolean) ) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The first spatial of the type that passes the test, in the 2D or the 3D GUI, or null. */
    public <T extends Spatial> T find( Class<T> type, Predicate<T> test ) {
        List<T> found = new ArrayList<>();
        SceneGraphVisitor visitor = s -> {
            if( type.isInstance(s) && test.test(type.cast(s)) ) {
                found.add(type.cast(s));
            }
        };
        app.getGuiNode().depthFirstTraversal(visitor);
        // The 3D GUI is searched after the 2D one, so a match in the GUI node comes first.
        app.getStateManager().getState(PerspectiveGuiState.class).getRoot().depthFirstTraversal(visitor);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown label or button whose text contains the text, or null. */
    public Label label( String text ) {
        // Buttons are labels too and match here. The match is on containing the text, not
        // equality.
        return find(Label.class, l -> l.getText() != null && l.getText().contains(text));
    }

    /** The shown list beside a label with this text (its title), once it shows. */
    public ListBox<?> list( String title ) throws Exception {
        // The title is a Label among the list's siblings, under the same parent.
        Predicate<ListBox> titled = l -> l.getParent().getChildren().stream()
                                          .anyMatch(c -> c instanceof Label && title.equals(((Label)c).getText()));
        waitFor(() -> find(ListBox.class, titled) != null);
        return call(() -> find(ListBox.class, titled));
    }

    /** Deletes the folder an editor exported to, with its files. */
    public static void deleteFolder( String name ) {
        // listFiles gives null for a missing folder. Only files directly inside are deleted, and
        // the folder goes only if it is then empty.
        File[] files = new File(name).listFiles();
        for( int i = 0; files != null && i < files.length; i++ ) {
            files[i].delete();
        }
        new File(name).delete();
    }

    /** Waits until two more frames have run, so what was done before is updated and laid out. */
    public void waitFrames() throws Exception {
        // The frame in progress may already have passed its updates, so two more must run. For
        // example, from 10 the wait ends at 12.
        long start = frames;
        waitFor(() -> frames > start + 1);
    }

    /** Clicks the shown button with exactly this text, once it shows enabled. */
    public void click( String text ) throws Exception {
        // The screens take in what was done before (typed text, selections) in their updates
        waitFrames();
        Predicate<Button> button = b -> text.equals(b.getText()) && b.isEnabled();
        waitFor(() -> find(Button.class, button) != null);
        call(() -> { find(Button.class, button).click(); return null; });
    }

    /** Presses and releases the key, as the keyboard hands it to the input mapper. */
    public void key( int code ) throws Exception {
        // Press and release are sent in one task, so both reach the mapper in the same frame.
        call(() -> { GuiGlobals.getInstance().getInputMapper().onKeyEvent(new KeyInputEvent(code, ' ', true, false));
                     GuiGlobals.getInstance().getInputMapper().onKeyEvent(new KeyInputEvent(code, ' ', false, false));
                     return null; });
    }

    /** Moves the cursor to the screen point, then presses or releases the mouse button there. */
    public void mouse( int x, int y, int button, boolean pressed ) throws Exception {
        // The cursor is moved first, so the button event lands where the GUI now sees the cursor.
        call(() -> { app.getInputManager().onMouseMotionEvent(new MouseMotionEvent(x, y, 0, 0, 0, 0));
                     GuiGlobals.getInstance().getMouseState().onMouseButtonEvent(new MouseButtonEvent(button, pressed, x, y));
                     return null; });
    }

    /** Moves the cursor to the screen point. */
    public void mouse( int x, int y ) throws Exception {
        call(() -> { app.getInputManager().onMouseMotionEvent(new MouseMotionEvent(x, y, 0, 0, 0, 0)); return null; });
    }

    /** Presses (down) or releases a key, as the keyboard hands it to the input mapper. */
    public void press( int keyCode, boolean down ) throws Exception {
        call(() -> { GuiGlobals.getInstance().getInputMapper().onKeyEvent(new KeyInputEvent(keyCode, ' ', down, false)); return null; });
    }

    /** Presses or releases a mouse button (0 left, 1 right) as the mouse hands it to the input mapper. */
    public void mouseButton( int button, boolean down ) throws Exception {
        call(() -> { GuiGlobals.getInstance().getInputMapper().onMouseButtonEvent(new MouseButtonEvent(button, down,
                             app.getCamera().getWidth() / 2, app.getCamera().getHeight() / 2)); return null; });
    }

    /** Moves the mouse by dx, dy pixels, as in looking around. */
    public void turn( int dx, int dy ) throws Exception {
        // Relative motion only: the absolute position stays 0, 0.
        call(() -> { GuiGlobals.getInstance().getInputMapper().onMouseMotionEvent(new MouseMotionEvent(0, 0, dx, dy, 0, 0)); return null; });
    }

    public void stop() {
        // true: waits until the app thread has ended.
        app.stop(true);
    }
}
