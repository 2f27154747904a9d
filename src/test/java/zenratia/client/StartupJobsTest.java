package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.state.BlackboardState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 *  The program as Main builds it, started headless: the main menu, the settings
 *  window and the world dialogs it leads to.
 */
public class StartupJobsTest {

    private static Main app;

    @BeforeAll
    public static void start() throws Exception {
        File temp = Files.createTempDirectory("startup").toFile();
        if( System.getProperty(ZenratiaConfig.SETTINGS_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_PROPERTY, new File(temp, "startup.properties").getPath());
        }
        ZenratiaConfig.getInstance().getStartupSettings().put(ZenratiaConfig.WORLD_LIBRARY_KEY, temp.getPath());

        // As Main.main does, without audio
        app = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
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
        return app.enqueue(c).get(120, TimeUnit.SECONDS);
    }

    @Test
    public void mainMenuIsTheFirstScreen() throws Exception {
        assertTrue(call(() -> app.getStateManager().getState(MainMenuState.class).isEnabled()));
        assertFalse(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
    }

    @Test
    public void userInterfaceToggleIsSavedForTheNextStart() throws Exception {
        call(() -> { app.getStateManager().getState(MainMenuState.class).settings(); return true; });
        assertTrue(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
        call(() -> { app.getStateManager().getState(BlackboardState.class)
                        .update("settings.objectNames.enabled", true); return true; });
        // The save runs in a later update of the settings state
        File file = ZenratiaConfig.getInstance().getSettingsFile();
        long end = System.currentTimeMillis() + 60000;
        while( !new ZenratiaConfig(file).getStartupSetting("settings.objectNames.enabled", false) ) {
            assertTrue(System.currentTimeMillis() < end, "setting not saved in time");
            Thread.sleep(100);
        }
        call(() -> { app.getStateManager().getState(GameSettingsState.class).back(); return true; });
        assertFalse(call(() -> app.getStateManager().getState(GameSettingsState.class).isEnabled()));
    }

    @Test
    public void generateWithEmptyFieldsCreatesNoWorld() throws Exception {
        call(() -> { app.getStateManager().getState(MainMenuState.class).singlePlayer(); return true; });
        call(() -> { app.getStateManager().getState(WorldListState.class).createNewWorld(); return true; });
        call(() -> { app.getStateManager().getState(CreateWorldState.class).generate(); return true; });
        assertTrue(call(() -> app.getStateManager().getState(CreateWorldState.class).isEnabled()));
        assertEquals(0, call(() -> { zenratia.world.WorldLibrary library = app.getStateManager()
                                          .getState(WorldListState.class).getWorldLibrary();
                                     library.refreshList();
                                     return library.getWorlds().size(); }));
        call(() -> { app.getStateManager().getState(CreateWorldState.class).cancel();
                     app.getStateManager().getState(WorldListState.class).cancel(); return true; });
    }
}
