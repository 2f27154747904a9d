/*
 * Keeps a map of key to Serializable value in a file. The map is loaded lazily by the first get,
 * set or initialize. Every set then rewrites the whole file. get and set are synchronized on this
 * state, and the private helpers run under that lock when called from them.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps client values that must survive restarts (like "lastGame"), serialized to
 *  configuration.ser beside the startup settings file.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    private final File file;
    /**
     * Null until getValues first runs; from then on it is the map that write serialises.
     */
    private Map<String, Object> values;

    public ConfigurationState() {
        this(new File(ZenratiaConfig.getInstance().getFolder(), "configuration.ser"));
    }

    /**
     * Package-private so a caller can choose the file instead of the config folder.
     */
    ConfigurationState( File file ) {
        this.file = file;
    }

    /**
     *  Stores the value and writes the whole store to disk.  A null value removes the key.
     *  Values must be Serializable.
     */
    public synchronized void set( String key, Object value ) {
        Map<String, Object> map = getValues();
        if( value == null ) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        // Writing on every set keeps the file current. A failed write is only logged, and the
        // in-memory value stays set.
        write();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get( String key ) {
        // The cast is unchecked: a stored value of another type fails with ClassCastException only
        // where the caller assigns it to T.
        return (T)getValues().get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getValues() {
        if( values == null ) {
            // The map is assigned before the read, so an unreadable file leaves an empty map and
            // is not read again.
            values = new HashMap<>();
            if( file.exists() ) {
                try( ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) ) {
                    values.putAll((Map<String, Object>)in.readObject());
                } catch( IOException | ClassNotFoundException | ClassCastException e ) {
                    log.warn("Ignoring unreadable configuration:" + file, e);
                }
            }
        }
        return values;
    }

    private void write() {
        try {
            // getAbsoluteFile gives a bare file name a parent folder, and mkdirs creates that
            // folder if needed.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try( ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
                // A value that is not Serializable makes writeObject throw an IOException, which
                // the catch below logs.
                out.writeObject(new HashMap<>(values));
            }
        } catch( IOException e ) {
            log.error("Error writing configuration:" + file, e);
        }
    }

    @Override
    protected void initialize( Application app ) {
        // Loads the file at attach time rather than on the first get.
        getValues();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
