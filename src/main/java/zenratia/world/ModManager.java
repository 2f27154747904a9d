package zenratia.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Holds a world's global bindings: named values (like "singlePlayer") that the world's
 *  mods and server systems can read.
 */
public class ModManager {

    private final Map<String, Object> globals = new ConcurrentHashMap<>();

    public void setGlobalBinding( String name, Object value ) {
        // ConcurrentHashMap rejects null values, so a null value removes the binding instead.
        if( value == null ) {
            globals.remove(name);
        } else {
            globals.put(name, value);
        }
    }
}
