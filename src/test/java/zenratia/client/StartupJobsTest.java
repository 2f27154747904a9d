/*
 * Starts the real Main headless once for all tests, with its settings file and world library in a
 * temporary directory, then drives the GUI as a user would. Tests find Lemur buttons, labels, text
 * fields and list boxes under the GUI node by type and text, and act on them. Every look at or
 * change to the scene runs on the update thread through call(), while the test thread polls with
 * waitFor until the expected screen shows or a time limit fails the test. All tests share one
 * running application, and each test that opens a screen closes it again before it ends.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.state.BlackboardState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenratia.client.net.LobbyState;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  The program as Main builds it, started headless: the main menu, the settings
 *  window, the world list and the single player game it leads to.
 */
public class StartupJobsTest {

    /**
     * Started once in start() and stopped in stop(); every test uses this instance.
     */
    private static Main app;

    @BeforeAll
    public static void start() throws Exception {
        File temp = Files.createTempDirectory("startup").toFile();
        // A settings path already given as a system property is kept. Otherwise settings go to a
        // file in the temporary directory.
        if( System.getProperty(ZenratiaConfig.SETTINGS_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_PROPERTY, new File(temp, "startup.properties").getPath());
        }
        // Worlds that the tests create are written under the temporary directory.
        ZenratiaConfig.getInstance().getStartupSettings().put(ZenratiaConfig.WORLD_LIBRARY_KEY, temp.getPath());

        // As Main.main does, without audio
        app = new Main();
        // AppSettings(true) starts from jME's defaults. With the audio renderer set to null, the
        // headless start needs no audio device.
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // Waits up to 180 s, checking every 100 ms on the update thread, until WorldListState has
        // initialized.
        long end = System.currentTimeMillis() + 180000;
        while( !call(() -> app.getStateManager().getState(WorldListState.class).isInitialized()) ) {
            assertTrue(System.currentTimeMillis() < end, "states not initialized in time");
            Thread.sleep(100);
        }
    }

    @AfterAll
    public static void stop() {
        app.stop();
    }

    private static <T> T call( Callable<T> c ) throws Exception {
        // Runs the callable on the application's update thread and blocks for its result, failing
        // after 120 s.
        return app.enqueue(c).get(120, TimeUnit.SECONDS);
    }

    @Test
    public void mainMenuIsTheFirstScreen() throws Exception {
        assertTrue(call(() -> app.getStateManager().getState(MainMenuState.class).isEnabled()));
        assertFalse(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
    }

    @Test
    public void userInterfaceToggleIsSavedForTheNextStart() throws Exception {
        // Opens the settings window by calling the menu state directly rather than through a
        // button.
        call(() -> { app.getStateManager().getState(MainMenuState.class).settings(); return true; });
        assertTrue(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
        // Sets the blackboard key for object names to true, as the settings window's toggle would.
        call(() -> { app.getStateManager().getState(BlackboardState.class)
                        .update("settings.objectNames.enabled", true); return true; });
        // The save runs in a later update of the settings state
        File file = ZenratiaConfig.getInstance().getSettingsFile();
        long end = System.currentTimeMillis() + 60000;
        // Each pass reads the saved file through a new ZenratiaConfig, so the loop ends only once
        // the value has reached disk. The limit is 60 s.
        while( !new ZenratiaConfig(file).getStartupSetting("settings.objectNames.enabled", false) ) {
            assertTrue(System.currentTimeMillis() < end, "setting not saved in time");
            Thread.sleep(100);
        }
        call(() -> { app.getStateManager().getState(GameSettingsState.class).back(); return true; });
        assertFalse(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
    }

    @Test
    public void singlePlayerRefusesEmptyFieldsThenCreatesTheWorldAndReachesItsLobby() throws Exception {
        WorldLibrary library = call(() -> app.getStateManager().getState(WorldListState.class).getWorldLibrary());
        // Refreshing first ensures that worlds made by other tests are in the starting count.
        int before = call(() -> { library.refreshList(); return library.getWorlds().size(); });
        click("Single Player");
        click("Create New World");
        // This first Generate runs with the fields still empty.
        click("Generate");
        // Fill the fields after the first try, as a user does who sees nothing happen
        call(() -> { List<TextField> fields = gui(find(Label.class, l -> !(l instanceof Button) && "Create New World".equals(l.getText())).getParent(),
                                                  TextField.class);
                     fields.get(0).setText("Home"); fields.get(1).setText("42"); return true; });
        click("Generate");
        waitFor(() -> { LobbyState lobby = app.getStateManager().getState(LobbyState.class);
                        return lobby != null && lobby.isEnabled(); });
        // Only the filled dialog made a world
        assertEquals(before + 1, (int)call(() -> { library.refreshList(); return library.getWorlds().size(); }));
        // Exit leaves the game and returns to the main menu, as the wait below checks.
        click("Exit");
        waitFor(() -> app.getStateManager().getState(MainMenuState.class).isEnabled());
    }

    @Test
    public void worldListShowsTheChosenWorldsDetailsPreviewAndIncompatibility() throws Exception {
        WorldLibrary library = call(() -> app.getStateManager().getState(WorldListState.class).getWorldLibrary());
        // Both worlds are made directly and closed so their files are complete before the list
        // reads them.
        WorldManager.createWorld(library.createWorldInfo("Current", "Islands", 7)).close();
        WorldInfo old = library.createWorldInfo("Old", "Islands", 8);
        WorldManager.createWorld(old).close();
        File file = new File(old.getDirectory(), WorldInfo.INFO_FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Rewrites the old world's dbVersions line so that it becomes incompatible. The Java
        // literal holds four backslashes; replaceAll turns each pair into one, giving
        // dbVersions=entities\:0 in the file, where the properties format reads \: as a plain
        // colon. (?m) makes ^ and $ match at each line.
        Files.write(file.toPath(), text.replaceAll("(?m)^dbVersions=.*$", "dbVersions=entities\\\\:0").getBytes(StandardCharsets.UTF_8));

        click("Single Player");
        // The damaged world is listed with an "[Invalid] " prefix, and the other under its plain
        // name.
        waitFor(() -> shows("Current") && shows("[Invalid] Old"));
        select("Old");
        // Selecting it must show its name, the values it was created with, the current date in %tF
        // year-month-day form, the incompatibility message, and an icon, found as a label with
        // empty text whose GuiControl carries an icon component.
        waitFor(() -> shows("Old") && shows("Islands") && shows("8") && shows(String.format("%tF", new Date()))
                      && shows("This world DB is incompatible with this software version.")
                      && find(Label.class, l -> "".equals(l.getText())
                                                  && l.getControl(GuiControl.class).getComponent(Panel.LAYER_ICON) != null) != null);
        select("Current");
        // Choosing the compatible world removes the warning again.
        waitFor(() -> !shows("This world DB is incompatible with this software version."));
        click("Cancel");
        // Cancel closes the world list, leaving the application ready for the next test.
        waitFor(() -> !app.getStateManager().getState(WorldListState.class).isEnabled());
    }

    @SuppressWarnings("unchecked")
    private static void select( String world ) throws Exception {
        // Uses the first ListBox in the GUI and selects each row whose world name matches; with no
        // match the selection is left as it was.
        call(() -> { ListBox<WorldInfo> list = find(ListBox.class, l -> true);
                     for( int i = 0; i < list.getModel().size(); i++ ) {
                         if( world.equals(list.getModel().get(i).getName()) ) {
                             list.getSelectionModel().setSelection(i);
                         }
                     }
                     return true; });
    }

    private static void waitFor( Callable<Boolean> test ) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        // Each check runs on the update thread, repeated every 50 ms for up to 120 s.
        while( !call(test) ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private static <T> List<T> gui( Spatial root, Class<T> type ) {
        List<T> found = new ArrayList<>();
        // The traversal visits the root and all of its descendants, so elements nested in panels
        // are found too.
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                found.add(type.cast(s));
            }
        });
        return found;
    }

    private static <T> T find( Class<T> type, Predicate<T> test ) {
        // Searches only under the GUI node and returns the first match in traversal order, or null
        // if none matches.
        return gui(app.getGuiNode(), type).stream().filter(test).findFirst().orElse(null);
    }

    private static boolean shows( String text ) {
        // Needs the exact text. Because buttons are labels, a button with that text also counts as
        // shown.
        return find(Label.class, l -> text.equals(l.getText())) != null;
    }

    /** Clicks the shown enabled button with the text, once it shows. */
    private static void click( String text ) throws Exception {
        // The wait and the click are separate tasks on the update thread, so the button is looked
        // up again before it is clicked.
        waitFor(() -> find(Button.class, b -> text.equals(b.getText()) && b.isEnabled()) != null);
        call(() -> { find(Button.class, b -> text.equals(b.getText()) && b.isEnabled()).click(); return true; });
    }
}
