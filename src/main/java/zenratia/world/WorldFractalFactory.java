package zenratia.world;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Knows the fractal types a world can be made with and creates a world's fractal.
 */
public class WorldFractalFactory {

    public static final String DEFAULT_TYPE = "Continents";

    /**
     * Insertion order is kept, so getFractalTypes() lists the default type first.
     */
    private static final Map<String, double[]> types = new LinkedHashMap<>();
    static {
        // continent scale, land bias, relief, mountain height, hill height
        types.put(DEFAULT_TYPE, new double[] { 16384, 0.1, 96, 260, 10 });
        types.put("Islands", new double[] { 4096, -0.25, 80, 120, 8 });
        types.put("Highlands", new double[] { 12000, 0.45, 120, 420, 16 });
        // Bias 1.0 keeps nearly all land above the sea, and mountain height 0 skips ridges
        // entirely.
        types.put("Plains", new double[] { 16384, 1.0, 40, 0, 4 });
    }

    public static Collection<String> getFractalTypes() {
        // A read-only view of the type names.
        return Collections.unmodifiableCollection(types.keySet());
    }

    public static WorldFractal create( String type, long seed ) {
        double[] p = types.get(type);
        // Type names are case-sensitive.
        if( p == null ) {
            throw new IllegalArgumentException("Unknown fractal type:" + type);
        }
        return new WorldFractal(type, seed, p[0], p[1], p[2], p[3], p[4]);
    }

    public static WorldFractal create( WorldInfo info ) {
        return create(info.getFractalName(), info.getSeed());
    }

    /**
     *  Returns the default fractal for the seed, used to preview a world that has no stored
     *  preview.
     */
    public static WorldFractal createSample( long seed ) {
        return create(DEFAULT_TYPE, seed);
    }
}
