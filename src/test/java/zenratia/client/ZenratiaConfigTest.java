/*
 * Checks that startup settings read from a properties file come back in the type of the default
 * passed to the lookup. It also checks that settings put into the map and written come back when
 * the same file is loaded again.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZenratiaConfigTest {

    @TempDir
    Path temp;

    @Test
    public void typedGetConvertsStoredTextToTheDefaultsType() throws Exception {
        File file = temp.resolve("startup.properties").toFile();
        // The entry bad holds text that is no number. The int lookup therefore falls back to its
        // default 2, while the String lookup still returns the raw text abc.
        Files.write(file.toPath(), "DisableAudio=true\nPoolSize.Regular=6\nCamera.fov=75\nbad=abc\n"
                                   .getBytes(StandardCharsets.UTF_8));
        ZenratiaConfig config = new ZenratiaConfig(file);
        assertEquals(Boolean.TRUE, config.getStartupSetting("DisableAudio", Boolean.FALSE));
        assertEquals(6, config.getStartupSettingInt("PoolSize.Regular", 4));
        // The default is a Double, so the stored text 75 comes back as 75.0.
        assertEquals(75.0, config.getStartupSetting("Camera.fov", 60.0));
        assertEquals(2, config.getStartupSettingInt("bad", 2));
        assertEquals(true, config.getStartupSetting("missing", true));
        assertEquals("abc", config.getStartupSetting("bad", (String)null));
    }

    @Test
    public void savedSettingsComeBackWithTheirValues() {
        // The sub folder is never made here, so write has to create it for the reload to find the
        // values.
        File file = temp.resolve("sub/startup.properties").toFile();
        ZenratiaConfig config = new ZenratiaConfig(file);
        config.getStartupSettings().put("SoundState.musicVolume", 33.5);
        // A key full of dots and a value holding '=' and spaces must survive the round trip
        // through the file unchanged.
        config.getStartupSettings().put("login.1.2.3.4.userId", "me = you");
        config.getStartupSettings().put("WorldViewState.viewRadius", 5);
        config.write();

        ZenratiaConfig loaded = new ZenratiaConfig(file);
        assertEquals(33.5, loaded.getStartupSetting("SoundState.musicVolume", 50.0));
        assertEquals("me = you", loaded.getStartupSetting("login.1.2.3.4.userId", (String)null));
        assertEquals(5, loaded.getStartupSettingInt("WorldViewState.viewRadius", 3));
        // The world library is expected in a worlds folder beside the settings file.
        assertEquals(new File(temp.toFile(), "sub/worlds"), loaded.getWorldLibrary());
    }
}
