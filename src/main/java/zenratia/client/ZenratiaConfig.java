/*
 * Holds the startup settings as one shared map, loaded from a properties file when the single
 * instance is first made. Values read from the file are strings. getStartupSetting converts them
 * to the type of the caller's default through convert, while values put into the live map keep the
 * type they were given. write turns every non-null value into its string form and stores the whole
 * map, so each setting passes through text between runs. getInstance fixes the file on its first
 * call; the system property is not read again after that.
 */
package zenratia.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The startup settings, kept in ~/.zenratia/startup.properties (or the file named by the
 *  system property "zenratia.settings"); usable before the application starts.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    public static final String SETTINGS_PROPERTY = "zenratia.settings";
    public static final String WORLD_LIBRARY_KEY = "WorldLibrary";

    private static ZenratiaConfig instance;

    private final File file;
    /**
     * A synchronized wrapper, so values can be put and read from any thread; iterating it still
     * needs the map's own lock, which write takes.
     */
    private final Map<String, Object> settings = Collections.synchronizedMap(new TreeMap<>());

    /**
     * Loading happens at construction, so a missing or unreadable file leaves an empty map instead
     * of failing.
     */
    protected ZenratiaConfig( File file ) {
        this.file = file;
        load();
    }

    /**
     * Synchronized so two threads on first use cannot each build an instance and load the file
     * twice; changing the system property later has no effect once the instance exists.
     */
    public static synchronized ZenratiaConfig getInstance() {
        if( instance == null ) {
            String path = System.getProperty(SETTINGS_PROPERTY);
            File f = path != null ? new File(path)
                                  : new File(new File(System.getProperty("user.home"), ".zenratia"), "startup.properties");
            // Made absolute so getFolder always has a parent: a bare name such as "x.properties"
            // resolves against the working directory.
            instance = new ZenratiaConfig(f.getAbsoluteFile());
        }
        return instance;
    }

    /**
     *  Writes every setting back to the settings file.
     */
    public static void save() {
        getInstance().write();
    }

    public File getSettingsFile() {
        return file;
    }

    /**
     *  The folder holding the settings file, beside which other stored data is kept.
     */
    public File getFolder() {
        return file.getParentFile();
    }

    /**
     *  The folder holding one sub-folder per world: the "WorldLibrary" setting or else
     *  "worlds" beside the settings file.
     */
    public File getWorldLibrary() {
        // The null default skips conversion, so the stored value comes back as it is.
        String path = getStartupSetting(WORLD_LIBRARY_KEY, (String)null);
        return path != null ? new File(path) : new File(getFolder(), "worlds");
    }

    /**
     *  The live settings map: values put here are saved by save().
     */
    public Map<String, Object> getStartupSettings() {
        return settings;
    }

    /**
     *  Returns the setting converted to the type of the default, or the default if the
     *  setting is missing or cannot be converted.  A null default returns the raw value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String key, T defaultValue ) {
        Object value = settings.get(key);
        if( value == null ) {
            return defaultValue;
        }
        if( defaultValue == null ) {
            return (T)value;
        }
        try {
            // Converts to the default's runtime class: with default 5 and a stored "7" this gives
            // 7, while a stored "abc" throws NumberFormatException, an IllegalArgumentException,
            // so the default is used with a warning.
            return (T)convert(value, defaultValue.getClass());
        } catch( IllegalArgumentException e ) {
            log.warn("Setting " + key + "=" + value + " is not a " + defaultValue.getClass().getSimpleName() + ", using:" + defaultValue);
            return defaultValue;
        }
    }

    public int getStartupSettingInt( String key, int defaultValue ) {
        // Boxing the default makes Integer the target type, so a stored "2.9" gives 2 by
        // truncation.
        return getStartupSetting(key, Integer.valueOf(defaultValue));
    }

    protected static Object convert( Object value, Class<?> type ) {
        // A value already of the wanted type, such as a Boolean put by code, is returned
        // unchanged.
        if( type.isInstance(value) ) {
            return value;
        }
        // Number to Number uses the primitive narrowing methods, so a Double 3.7 asked for as
        // Integer gives 3. A Number target other than these four falls through and ends in the
        // unsupported-type exception.
        if( value instanceof Number && Number.class.isAssignableFrom(type) ) {
            Number n = (Number)value;
            if( type == Integer.class ) {
                return n.intValue();
            } else if( type == Long.class ) {
                return n.longValue();
            } else if( type == Float.class ) {
                return n.floatValue();
            } else if( type == Double.class ) {
                return n.doubleValue();
            }
        }
        // Every other case is parsed from trimmed text, which is the form in which values loaded
        // from the file arrive.
        String s = String.valueOf(value).trim();
        if( type == String.class ) {
            return s;
        } else if( type == Boolean.class ) {
            // Only true or false, in any letter case, are accepted; "yes" or "1" throws, and the
            // caller falls back to its default.
            if( "true".equalsIgnoreCase(s) ) {
                return true;
            } else if( "false".equalsIgnoreCase(s) ) {
                return false;
            }
            throw new IllegalArgumentException("Not a boolean:" + s);
        } else if( type == Integer.class ) {
            // Accepts "3.0" as written by a Double setting
            return (int)Double.parseDouble(s);
        } else if( type == Long.class ) {
            // Like Integer, the fractional part is dropped, so "3.0" written by a Double setting
            // still reads.
            return (long)Double.parseDouble(s);
        } else if( type == Float.class ) {
            return Float.parseFloat(s);
        } else if( type == Double.class ) {
            return Double.parseDouble(s);
        }
        throw new IllegalArgumentException("Unsupported setting type:" + type);
    }

    protected void load() {
        if( !file.exists() ) {
            log.info("No startup settings at:" + file);
            return;
        }
        Properties props = new Properties();
        try( Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8) ) {
            props.load(in);
        } catch( IOException e ) {
            log.error("Error reading startup settings:" + file, e);
            return;
        }
        // Only string keys and values are copied, so every loaded setting starts as a String until
        // it is converted on read.
        for( String key : props.stringPropertyNames() ) {
            settings.put(key, props.getProperty(key));
        }
        log.info("Loaded " + settings.size() + " startup settings from:" + file);
    }

    protected synchronized void write() {
        Properties props = new Properties();
        // Iterating a synchronized map needs its lock held, so a concurrent put cannot break the
        // loop.
        synchronized( settings ) {
            for( Map.Entry<String, Object> e : settings.entrySet() ) {
                // Properties rejects null values, so a key holding null is left out of the file.
                if( e.getValue() != null ) {
                    props.setProperty(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        // Creates the folder on the first save; the result is not checked, so a failure shows up
        // as the IOException from the stream below.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try( Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8) ) {
            props.store(out, "Zenratia startup settings");
        } catch( IOException e ) {
            log.error("Error writing startup settings:" + file, e);
        }
    }
}
