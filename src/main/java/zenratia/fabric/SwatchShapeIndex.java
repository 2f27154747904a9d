package zenratia.fabric;

import java.util.ArrayList;
import java.util.List;

/**
 *  The global table of swatch shapes, by index (index 0 is the first shape).  Filled by
 *  ShapeConfig.
 */
public class SwatchShapeIndex {

    /**
     * Cells store these list positions, so refilling the table in another order changes which
     * shape a stored cell shows.
     */
    private static final List<SwatchShape> shapes = new ArrayList<>();

    public static synchronized void reset() {
        shapes.clear();
    }

    public static synchronized int add( SwatchShape shape ) {
        shapes.add(shape);
        return shapes.size() - 1;
    }

    /**
     *  Returns the shape at the index, or null out of range.
     */
    public static synchronized SwatchShape get( int index ) {
        return index >= 0 && index < shapes.size() ? shapes.get(index) : null;
    }

    public static synchronized List<SwatchShape> getShapes() {
        // Returns a copy, so callers can iterate it without holding the lock and can't change the
        // table.
        return new ArrayList<>(shapes);
    }
}
