/*
 * Checks which actions the main menu offers, based on a ConfigurationState stored in a temporary
 * file. The continue action appears only when the stored lastGame is a GameInfo. A second
 * ConfigurationState on the same file stands for a restart and must see a value set through the
 * first.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.EntityId;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainMenuStateTest {

    @TempDir
    Path temp;

    @Test
    public void continueIsOfferedOnlyWithALastGameEvenAfterARestart() {
        File file = temp.resolve("configuration.ser").toFile();
        ConfigurationState config = new ConfigurationState(file);
        assertEquals(List.of("singlePlayer", "hostGame", "settings", "exit"),
                     MainMenuState.getMenuActions(config));

        config.set("lastGame", new GameInfo("worlds/w1", "me@box", new EntityId(7), null));
        // The new instance only reads the file, so set() must already have written lastGame there.
        ConfigurationState restarted = new ConfigurationState(file);
        assertEquals(List.of("singlePlayer", "continueLastGame", "hostGame", "settings", "exit"),
                     MainMenuState.getMenuActions(restarted));
        assertEquals("worlds/w1", MainMenuState.getLastGame(restarted).getWorldDir());

        // A value of the wrong type under lastGame drops the continue action rather than failing.
        restarted.set("lastGame", "not a game");
        assertFalse(MainMenuState.getMenuActions(restarted).contains("continueLastGame"));
    }
}
