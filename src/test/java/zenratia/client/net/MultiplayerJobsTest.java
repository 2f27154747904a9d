/*
 * Drives one headless Main, shared by every test, through its menus and lobby by finding Lemur
 * labels, buttons, text fields and lists under the GUI node and acting on them. Tests that need a
 * remote server start a GameServer on a free loopback port and write accounts and characters
 * straight into its entity data. Others host or play single player through the program's own
 * states. Every interaction goes through call or run, which enqueue work on the app thread, and
 * waitFor polls a condition there until it holds. After each test the program is forced back to
 * the main menu and any server is closed; after all tests, Exit must close the context.
 */
package zenratia.client.net;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.common.util.concurrent.Uninterruptibles;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.account.base.HashAuthenticator;
import com.simsilica.es.*;
import com.simsilica.lemur.*;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSessionState;
import zenratia.client.Main;
import zenratia.client.MainMenuState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.ActivationInputState;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.net.CharacterSession;
import zenratia.server.GameServer;
import zenratia.server.PlayerSession;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  Hosting, connecting, accounts, the lobby, playing and leaving, taken through the
 *  program's own screens (headless) against servers on loopback.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
public class MultiplayerJobsTest {

    /**
     * JUnit fills this static folder once for the class; it holds the settings file and every
     * world made by newWorld.
     */
    @TempDir
    static Path temp;
    /**
     * The one program under test, shared by all tests, so each test must leave it at the main
     * menu.
     */
    static Main app;
    /**
     * Counter behind newWorld, giving the worlds the names W1, W2 and so on.
     */
    static int worlds;

    /**
     * The loopback server of the current test, if it started one; backToTheMenu closes it.
     */
    private GameServer server;
    private int port;

    @BeforeAll
    public static void start() throws Exception {
        // Set before the program starts, so its startup settings live in the temp folder, where
        // the login test later reads them back through ZenratiaConfig.getInstance().
        System.setProperty(ZenratiaConfig.SETTINGS_PROPERTY, temp.resolve("startup.properties").toString());
        app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // No test may start until the main menu is initialized and enabled.
        waitFor(() -> shown(MainMenuState.class));
    }

    @AfterAll
    public static void exitClosesTheProgram() throws Exception {
        run(() -> click("Exit"));
        // Up to 200 checks 50 ms apart, about ten seconds, for the context to go away.
        for( int i = 0; i < 200 && app.getContext().isCreated(); i++ ) {
            Thread.sleep(50);
        }
        assertFalse(app.getContext().isCreated());
    }

    @AfterEach
    public void backToTheMenu() throws Exception {
        // In one app-thread task: fires NetworkState's exit trigger, stops hosting, hides host
        // setup and any open dialog, and shows the main menu again.
        run(() -> {
            state(NetworkState.class).trigger("exit");
            state(NetworkState.class).stopHosting();
            state(HostSetupState.class).setEnabled(false);
            state(OptionPanelState.class).close();
            state(MainMenuState.class).setEnabled(true);
        });
        // Tests that close their own server set this field to null, so it is not closed a second
        // time here.
        if( server != null ) {
            server.close("Test over.");
        }
    }

    // ---- tests

    @Test
    public void hostRunsShowsItselfAndStops() throws Exception {
        WorldManager world = newWorld();
        // The spinner holds doubles, so the port is cast before Start Hosting reads it.
        int p = freePort();
        run(() -> {
            state(MainMenuState.class).setEnabled(false);
            state(HostSetupState.class).setupHosting(world);
        });
        waitFor(() -> shown(HostSetupState.class));
        run(() -> { spinner().setValue((double)p); click("Start Hosting"); });
        // The management window must show Online together with the chosen port.
        waitFor(() -> shown(HostManagementState.class) && texts().contains("Online"));
        assertTrue(call(() -> texts().contains(String.valueOf(p))));
        HostedGameState host = call(() -> state(HostedGameState.class));

        // The host's own player joins through the login form, and its Cancel brings the window back
        run(() -> click("Join Game"));
        // The login form replaces the management window, and the host then counts one connection:
        // its own player.
        waitFor(() -> shown(LoginState.class) && !shown(HostManagementState.class));
        waitFor(() -> "1".equals(host.getConnectionCount().getObject()));
        run(() -> click("Cancel"));
        waitFor(() -> shown(HostManagementState.class));

        run(() -> click("Stop Hosting"));
        // Stop Hosting detaches the hosted state and brings the main menu back.
        waitFor(() -> shown(MainMenuState.class) && state(HostedGameState.class) == null);
        // The host closes in its cleanup, which runs after the detach
        waitFor(() -> "Offline".equals(host.getHostingState().getObject()));
    }

    @Test
    public void aHostDetachedWhileItsServerStartsLeavesNoServerRunning() throws Exception {
        // Built directly rather than through the screens, so the test controls the frame in which
        // it is attached and detached.
        HostedGameState host = new HostedGameState(newWorld(), freePort(), "test", false, null);
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread, such as the startup thread, are collected here; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
        try {
            // Detached in the frame that starts it
            run(() -> {
                app.getStateManager().attach(host);
                // A second state whose first update detaches the host and then itself, so the host
                // lives for just that one frame.
                app.getStateManager().attach(new AbstractAppState() {
                    @Override
                    public void update( float tpf ) {
                        app.getStateManager().detach(host);
                        app.getStateManager().detach(this);
                    }
                });
            });
            // Once the host has no server, joining each thread named Host Startup lets any late
            // start finish before the check.
            waitFor(() -> host.getGameServer() == null);
            for( Thread t : Thread.getAllStackTraces().keySet() ) {
                if( "Host Startup".equals(t.getName()) ) {
                    t.join();
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), failures);
        // Binding the host's port succeeds only if no server was left listening on it.
        new ServerSocket(host.getPort()).close();
    }

    @Test
    public void connectsByHostAndPortAndOnlyTheRightPasswordLogsIn() throws Exception {
        startServer();
        account("ann", "secret");
        // On the connect form, field 0 is the host and field 1 is the port.
        run(() -> { type(0, "127.0.0.1"); type(1, String.valueOf(port)); click("Connect"); });
        waitFor(() -> shown(LoginState.class));
        run(() -> { type(0, "ann"); type(1, "wrong"); click("Login"); });
        // A one-slot array lets the lambda hand the error text out; error() also closes the
        // dialog.
        String[] shownError = new String[1];
        waitFor(() -> (shownError[0] = error()) != null);
        // The first 43 characters are the title, '|' and the message; any later labels are
        // ignored.
        assertEquals("Authenticating|Invalid user ID or password.", shownError[0].substring(0, 43));
        waitFor(() -> shown(LoginState.class));

        // The user ID field still holds ann, so only the password is typed again.
        run(() -> { type(1, "secret"); click("Login"); });
        waitFor(() -> shown(LobbyState.class));
        // A successful login stores the user ID in the startup settings, under a key that includes
        // the host.
        assertEquals("ann", ZenratiaConfig.getInstance().getStartupSetting("login.127.0.0.1.userId", (String)null));
    }

    @Test
    public void anAccountMadeFromTheLoginFormCanLogIn() throws Exception {
        startServer();
        connect();
        run(() -> click("Create New Account"));
        waitFor(() -> shown(CreateAccountState.class));
        run(() -> { type(0, "bob"); type(1, "pw"); click("Create"); });
        // Creating returns to the login form with the new user ID already filled in.
        waitFor(() -> shown(LoginState.class) && "bob".equals(gui(TextField.class).get(0).getText()));
        run(() -> { type(1, "pw"); click("Login"); });
        waitFor(() -> shown(LobbyState.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lobbyCreatesACharacterAndReopensAnIncompleteOneOnItsMissingPage() throws Exception {
        startServer();
        EntityId user = account("cy", "pw");
        login("cy", "pw");
        ListBox<Entity> list = call(() -> gui(ListBox.class).get(0));
        // A new account starts with no characters.
        assertEquals(0, list.getModel().size());

        run(() -> click("Create Character"));
        // The page makes its race buttons in an update after it shows its title
        waitFor(() -> texts().contains("Select a Race") && texts().stream().anyMatch(t -> t.startsWith("Select:")));
        // Picks the first race offered.
        run(() -> gui(Button.class).stream().filter(b -> b.getText().startsWith("Select:")).findFirst().get().click());
        waitFor(() -> texts().contains("Appearance"));
        run(() -> { type(0, "Cyra"); click("Save and Continue"); });
        // Saving the appearance leads to the summary and adds the character to the list.
        waitFor(() -> texts().contains("Character Summary") && list.getModel().size() == 1);

        // One saved before its race was chosen
        EntityData ed = server.getEntityData();
        // Owner and name only, with no Race, written straight into the server's data.
        EntityId half = ed.createEntity();
        ed.setComponents(half, new CreatedBy(user), new Name("Aaron"));
        // Cancelling the edit returns to selection, where the list now shows both characters.
        run(() -> state(LobbyState.class).cancelEdit());
        waitFor(() -> list.getModel().size() == 2 && texts().contains("Character Selection"));
        // Index 0 is taken to be Aaron; selecting him must open the race page he still lacks.
        run(() -> list.getSelectionModel().setSelection(0));
        waitFor(() -> texts().contains("Select a Race"));
    }

    @Test
    public void playPreloadsTheWorldWithProgressAndLeavingReturnsToTheMenu() throws Exception {
        startServer();
        account("di", "pw");
        login("di", "pw");
        CharacterSession chars = call(() -> state(ConnectionState.class).getService(CharacterSession.class));
        // Created through the client's character service rather than through the screens.
        EntityId hero = chars.createCharacter("Dina", new EntityComponent[0]);
        LobbyState lobby = call(() -> state(LobbyState.class));
        waitFor(() -> lobby.getEntityData().getEntity(hero) != null);
        run(() -> lobby.play(lobby.getEntityData().getEntity(hero, Name.class)));
        // While the world preloads, the loading text shows progress as done/total counts.
        waitFor(() -> texts().stream().anyMatch(t -> t.matches("Entering world\\.\\.\\. \\d+/\\d+.*")));
        waitFor(() -> shown(GameSessionState.class));

        // Leaving the game must remove both the game session and the connection.
        run(() -> state(GameSessionState.class).exit());
        waitFor(() -> shown(MainMenuState.class) && state(GameSessionState.class) == null
                      && state(ConnectionState.class) == null);
    }

    @Test
    public void singlePlayerKeepsItsPreloadedWorldWhileLoadingAndLeavesItWhenDropped() throws Exception {
        WorldManager world = newWorld();
        // Keeps the job below busy on its worker until counted down.
        CountDownLatch loading = new CountDownLatch(1);
        run(() -> {
            state(MainMenuState.class).setEnabled(false);
            // Other loading work that holds one of the workers
            app.getStateManager().getState("regularWorkers", JobState.class).execute(new Job() {
                public void runOnWorker() {
                    Uninterruptibles.awaitUninterruptibly(loading);
                }
                public double runOnUpdate() {
                    return 0;
                }
            });
            // Single player runs on the world made above, without going through the menu's
            // screens.
            state(NetworkState.class).startSinglePlayer(world, null);
        });
        waitFor(() -> shown(LobbyState.class));
        CharacterSession chars = call(() -> state(ConnectionState.class).getService(CharacterSession.class));
        EntityId hero = chars.createCharacter("Hero", new EntityComponent[0]);
        LobbyState lobby = call(() -> state(LobbyState.class));
        waitFor(() -> lobby.getEntityData().getEntity(hero) != null);
        run(() -> lobby.play(lobby.getEntityData().getEntity(hero, Name.class)));
        // Once only the held job is left, the session polls the workers again within a few frames
        JobState workers = call(() -> app.getStateManager().getState("regularWorkers", JobState.class));
        waitFor(() -> shown(ActivationInputState.class) && workers.getQueuedCount() == 0 && workers.getActiveCount() <= 2);
        // Six more frames give the session time to poll the workers while the held job still runs.
        for( int i = 0; i < 6; i++ ) {
            waitFrame();
        }
        GameSessionState session = call(() -> state(GameSessionState.class));
        // Set false once the preloaded world is released
        VarHandle cached = MethodHandles.privateLookupIn(GameSessionState.class, MethodHandles.lookup())
                                        .findVarHandle(GameSessionState.class, "preloadCached", boolean.class);
        // Read through a private VarHandle: while the held job runs, the preloaded world is still
        // kept.
        assertTrue(call(() -> (boolean)cached.get(session)));
        // Releasing the held job lets the session drop the preload.
        loading.countDown();
        waitFor(() -> !(boolean)cached.get(session));

        // The host drops the player
        run(() -> state(HostedGameState.class).getGameServer().getServer().getConnections().forEach(c -> c.close("Kicked.")));
        waitFor(() -> shown(MainMenuState.class));
        assertNull(call(() -> state(GameSessionState.class)));
        // The detached session object must also end up disabled.
        assertFalse(session.isEnabled());
    }

    @Test
    public void aServerGoingAwayShowsDisconnected() throws Exception {
        startServer();
        account("ed", "pw");
        login("ed", "pw");
        // Closed with a reason for the client to show; the field is set to null so backToTheMenu
        // does not close it again.
        server.close("Going down.");
        server = null;
        String[] shownError = new String[1];
        waitFor(() -> (shownError[0] = error()) != null);
        // 24 characters cover Disconnected, '|' and the reason.
        assertEquals("Disconnected|Going down.", shownError[0].substring(0, 24));
        waitFor(() -> shown(MainMenuState.class) && state(ConnectionState.class) == null);
    }

    @Test
    public void anAppearanceColourSetBackToItsSavedOneIsSavedSo() throws Exception {
        ColorRGBA saved = new ColorRGBA(1, 0, 0, 1);
        EntityId fay = appearanceOf("fay", saved);
        // The first button with empty text opens the colour chooser used below.
        run(() -> button("").click());
        run(() -> gui(ColorChooser.class).get(0).setColor(new ColorRGBA(0, 1, 0, 1)));
        // A frame between the two changes lets the page take in each colour.
        waitFrame();
        run(() -> gui(ColorChooser.class).get(0).setColor(saved));
        waitFrame();
        // Ok closes the chooser; Save and Continue then writes the character to the server.
        run(() -> { click("Ok"); click("Save and Continue"); });
        // Changing the colour away and back must still save the saved colour.
        assertEquals(saved, server.getEntityData().getComponent(fay, HairColor.class).getColor());
    }

    @Test
    public void anAppearanceColourResetIsSaved() throws Exception {
        ColorRGBA saved = new ColorRGBA(1, 0, 0, 1);
        EntityId gus = appearanceOf("gus", saved);
        run(() -> { click("Reset"); click("Save and Continue"); });
        // Reset must move the hair away from the saved red, and that change must reach the server.
        assertNotEquals(saved, server.getEntityData().getComponent(gus, HairColor.class).getColor());
    }

    @Test
    public void selectingAnotherCharacterShowsItsSummary() throws Exception {
        startServer();
        EntityId user = account("hal", "pw");
        EntityData ed = server.getEntityData();
        for( String name : new String[] { "Abe", "Bea" } ) {
            // Both characters are complete, with race and both colours, so selecting either one
            // shows a summary.
            ed.setComponents(ed.createEntity(), new CreatedBy(user), new Name(name), Race.create("human-plains", ed),
                             new HairColor(ColorRGBA.Brown), new SkinColor(ColorRGBA.Brown));
        }
        login("hal", "pw");
        ListBox<?> list = call(() -> gui(ListBox.class).get(0));
        waitFor(() -> list.getModel().size() == 2);
        run(() -> list.getSelectionModel().setSelection(0));
        // Each summary names its own character.
        waitFor(() -> texts().stream().anyMatch(t -> t.contains("Abe is a")));
        run(() -> list.getSelectionModel().setSelection(1));
        waitFor(() -> texts().stream().anyMatch(t -> t.contains("Bea is a")));
    }

    // ---- helpers

    /** Logs in and opens on its Appearance page a character of the user with this hair colour, whose skin colour is yet to choose. */
    private EntityId appearanceOf( String user, ColorRGBA hair ) throws Exception {
        startServer();
        EntityId id = account(user, "pw");
        EntityData ed = server.getEntityData();
        EntityId character = ed.createEntity();
        // With no SkinColor the character is incomplete, so selecting it opens the Appearance
        // page.
        ed.setComponents(character, new CreatedBy(id), new Name("Hero"), Race.create("human-plains", ed), new HairColor(hair));
        login(user, "pw");
        ListBox<?> list = call(() -> gui(ListBox.class).get(0));
        waitFor(() -> list.getModel().size() == 1);
        run(() -> list.getSelectionModel().setSelection(0));
        // Waiting for Reset as well means the page's buttons exist before the tests click them.
        waitFor(() -> texts().contains("Appearance") && button("Reset") != null);
        return character;
    }

    /** Waits until a frame has updated the screens after what was done before. */
    private static void waitFrame() throws Exception {
        // An empty state used only to tell when a frame has passed.
        AppState frame = new AbstractAppState() {};
        run(() -> app.getStateManager().attach(frame));
        // A state attached in a frame's queued tasks is initialized in that frame's update
        waitFor(frame::isInitialized);
        // Detached again so the marker states do not pile up in the state manager.
        run(() -> app.getStateManager().detach(frame));
    }

    /** The first shown button with this text, or null. */
    private static Button button( String text ) {
        // Searches only under the 2D GUI node, in depth-first order.
        return gui(Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    private static WorldManager newWorld() throws Exception {
        // Names W1, W2 and so on keep the worlds apart in the shared library folder.
        return WorldManager.createWorld(new WorldLibrary(temp.toFile()).createWorldInfo("W" + (++worlds), "Islands", 7));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes at once so the server can
        // bind it.
        try( ServerSocket s = new ServerSocket(0) ) {
            return s.getLocalPort();
        }
    }

    private void startServer() throws Exception {
        port = freePort();
        server = new GameServer(newWorld(), null, null, port, "test", new HashMap<>());
        server.start();
    }

    private EntityId account( String user, String password ) {
        EntityData ed = server.getEntityData();
        EntityId id = ed.createEntity();
        // The password is stored hashed with SHA-512, a form the login tests show the server
        // accepts.
        ed.setComponents(id, new Name(user), new PlayerSession.ServerAccount(HashAuthenticator.SHA512.hash(password)));
        return id;
    }

    private void connect() throws Exception {
        run(() -> {
            state(MainMenuState.class).setEnabled(false);
            // The result callback does nothing; the test waits for the login form instead.
            state(NetworkState.class).connect("127.0.0.1", port, ok -> {});
        });
        waitFor(() -> shown(LoginState.class));
    }

    private void login( String user, String password ) throws Exception {
        connect();
        run(() -> { type(0, user); type(1, password); click("Login"); });
        waitFor(() -> shown(LobbyState.class));
    }

    /** Runs the code on the app thread (whose tasks take a null result for a time out). */
    private static <T> T call( Callable<T> code ) throws Exception {
        // Each task may take at most 60 seconds; the Optional is unwrapped back to the code's own
        // result, null included.
        return app.enqueue(() -> Optional.ofNullable(code.call())).get(60, TimeUnit.SECONDS).orElse(null);
    }

    private static void run( Runnable code ) throws Exception {
        call(() -> { code.run(); return null; });
    }

    private static void waitFor( BooleanSupplier test ) throws Exception {
        // 2400 checks 50 ms apart, about two minutes of polling.
        for( int i = 0; i < 2400; i++ ) {
            if( call(test::getAsBoolean) ) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure lists every label on screen, to show where the program stopped.
        fail("Timed out, showing:" + call(MultiplayerJobsTest::texts));
    }

    private static <T extends AppState> T state( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    private static boolean shown( Class<? extends AppState> type ) {
        AppState s = state(type);
        // A state counts as shown only if it is attached, initialized and enabled.
        return s != null && s.isInitialized() && s.isEnabled();
    }

    private static <T> List<T> gui( Class<T> type ) {
        List<T> result = new ArrayList<>();
        // Depth-first over the 2D GUI node, so an index such as 0 means the first one found in
        // scene order.
        app.getGuiNode().depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    private static List<String> texts() {
        List<String> result = new ArrayList<>();
        for( Label l : gui(Label.class) ) {
            result.add(l.getText());
        }
        return result;
    }

    private static void type( int field, String text ) {
        // Fields are picked by their order in the GUI, such as 0 for the user ID and 1 for the
        // password on the login form.
        gui(TextField.class).get(field).setText(text);
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Double> spinner() {
        // The first spinner on screen, which on host setup is the port.
        return gui(Spinner.class).get(0);
    }

    private static void click( String text ) {
        for( Button b : gui(Button.class) ) {
            if( text.equals(b.getText()) ) {
                b.click();
                return;
            }
        }
        // Only the first matching button is clicked; if there is none, the test fails and lists
        // the shown texts.
        fail("No button " + text + " in:" + texts());
    }

    /** The shown error dialog's texts joined by '|' (the dialog is closed), or null. */
    private static String error() {
        // Only the option panel's current dialog is read.
        Spatial current = state(OptionPanelState.class).getCurrent();
        if( current == null ) {
            return null;
        }
        List<String> result = new ArrayList<>();
        current.depthFirstTraversal(s -> {
            if( s instanceof Label ) {
                result.add(((Label)s).getText());
            }
        });
        state(OptionPanelState.class).close();
        return String.join("|", result);
    }
}
