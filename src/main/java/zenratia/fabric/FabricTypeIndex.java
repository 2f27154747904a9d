package zenratia.fabric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 *  The global table of fabric types, by index.  Index 0 stays empty so that no swatch packs
 *  to the empty cell value (see FabricUtils).  Filled by FabricConfig.
 */
public class FabricTypeIndex {

    /**
     * Starts with the null slot at index 0, matching reset().
     */
    private static final List<FabricType> types = new ArrayList<>(Collections.singletonList(null));

    public static synchronized void reset() {
        // Put the null back at 0, or the first type would get index 0, the empty cell value.
        types.clear();
        types.add(null);
    }

    /**
     *  Adds the type and returns its index.
     */
    public static synchronized int add( FabricType type ) {
        types.add(type);
        // Indexes follow insertion order; the first add after reset returns 1.
        return types.size() - 1;
    }

    /**
     *  Returns the index of the type with this name and variation, or -1.
     */
    public static synchronized int findType( String name, String variation ) {
        // The first match wins if a name and variation appear twice; the null slot is skipped.
        for( int i = 0; i < types.size(); i++ ) {
            FabricType type = types.get(i);
            if( type != null && Objects.equals(name, type.getName())
                    && Objects.equals(variation, type.getVariation()) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     *  Returns the type at the index, or null for the empty slot or an index out of range.
     */
    public static synchronized FabricType get( int index ) {
        // A negative or too large index returns null instead of throwing.
        return index >= 0 && index < types.size() ? types.get(index) : null;
    }

    public static synchronized int getTypeCount() {
        // Counts the empty slot too, so an empty table reports 1.
        return types.size();
    }

    public static synchronized List<FabricType> getTypes() {
        // A copy, so callers cannot change the table; it includes the null at index 0.
        return new ArrayList<>(types);
    }

    /**
     *  Returns the distinct fabric names, sorted.
     */
    public static synchronized Collection<String> getNames() {
        // The TreeSet drops duplicate names and sorts the rest.
        Collection<String> result = new TreeSet<>();
        for( FabricType type : types ) {
            if( type != null ) {
                result.add(type.getName());
            }
        }
        return result;
    }

    /**
     * Returns all types with this name, in index order; the list is empty if none match.
     */
    public static synchronized Collection<FabricType> getVariations( String name ) {
        List<FabricType> result = new ArrayList<>();
        for( FabricType type : types ) {
            if( type != null && Objects.equals(name, type.getName()) ) {
                result.add(type);
            }
        }
        return result;
    }
}
