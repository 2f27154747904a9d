package zenratia.world;

/**
 *  A world's terrain as a deterministic function of its seed: ground height, surface kind
 *  and the block type of any cell.  World leaves and map previews are made from it.
 */
public class WorldFractal {

    public static final int SEA_LEVEL = 128;
    public static final int MAX_HEIGHT = 640;

    // Block types of getBlockType() and surface kinds of surfaceType()
    public static final int EMPTY = 0;
    public static final int ROCK = 1;
    public static final int DIRT = 2;
    public static final int GRASS = 3;
    public static final int SAND = 4;
    public static final int SNOW = 5;

    /**
     * Used only by toString().
     */
    private final String type;
    private final long seed;
    private final double continentScale;
    private final double landBias;
    private final double relief;
    private final double mountainHeight;
    private final double hillHeight;

    /**
     *  @param continentScale size in world units of the largest land masses
     *  @param landBias -1 to 1, how much of the world is above the sea
     *  @param relief height difference between sea floor and lowland
     *  @param mountainHeight height of ridges on land
     *  @param hillHeight height of small rolling detail
     */
    public WorldFractal( String type, long seed, double continentScale, double landBias,
                         double relief, double mountainHeight, double hillHeight ) {
        this.type = type;
        this.seed = seed;
        this.continentScale = continentScale;
        this.landBias = landBias;
        this.relief = relief;
        this.mountainHeight = mountainHeight;
        this.hillHeight = hillHeight;
    }

    public long getSeed() {
        return seed;
    }

    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    /**
     *  Returns the ground height at x, z in world units.
     */
    public double getHeight( double x, double z ) {
        double s = 1.0 / continentScale;
        // land > 0 means above sea level, and landBias shifts the whole map up or down. For
        // example, fbm 0 with bias 0.1 and relief 96 gives 128 + 9.6.
        double land = fbm(x * s, z * s, 5, 1) + landBias;
        double height = SEA_LEVEL + land * relief;
        // Ridges only rise on land. min(1, land * 3) fades them in over land 0 to 1/3, so land 0.1
        // gets 30 percent of full ridge height.
        if( land > 0 && mountainHeight > 0 ) {
            // 1 - |fbm| peaks where the noise crosses zero, forming ridge lines, and cubing
            // narrows them. The ridge noise is four times the continent frequency.
            double ridge = 1 - Math.abs(fbm(x * s * 4, z * s * 4, 4, 2));
            height += Math.min(1, land * 3) * ridge * ridge * ridge * mountainHeight;
        }
        // Hill detail uses a fixed 600-unit scale, independent of continentScale.
        height += fbm(x / 600.0, z / 600.0, 3, 3) * hillHeight;
        // Clamped to 4..MAX_HEIGHT, so every column has some ground.
        return Math.max(4, Math.min(MAX_HEIGHT, height));
    }

    /**
     *  Returns the kind of ground at the top of a column of the given height.
     */
    protected int surfaceType( double height ) {
        // Anything below SEA_LEVEL + 3 is sand, including the whole sea floor. Snow is tested
        // before rock because its threshold is higher.
        if( height < SEA_LEVEL + 3 ) {
            return SAND;
        } else if( height > SEA_LEVEL + 300 ) {
            return SNOW;
        } else if( height > SEA_LEVEL + 180 ) {
            return ROCK;
        }
        return GRASS;
    }

    /**
     *  Returns the block type of the cell at x, y, z.  Cells above the ground are EMPTY;
     *  those below SEA_LEVEL there hold water (see isWater()).
     */
    public int getBlockType( int x, int y, int z ) {
        // Sampled at the column center, so all cells of a column share one height.
        double height = getHeight(x + 0.5, z + 0.5);
        int top = (int)Math.floor(height);
        if( y > top ) {
            return EMPTY;
        }
        int surface = surfaceType(height);
        if( y == top ) {
            return surface;
        }
        // The three cells under the top: sand under sand, dirt under grass, otherwise rock. For
        // example, with top 140, cells 137 to 139 are dirt.
        if( y > top - 4 ) {
            return surface == SAND ? SAND : surface == GRASS ? DIRT : ROCK;
        }
        return ROCK;
    }

    public boolean isWater( int x, int y, int z ) {
        // The sea fills every empty cell below SEA_LEVEL, whether or not it is enclosed.
        return y < SEA_LEVEL && getBlockType(x, y, z) == EMPTY;
    }

    /**
     *  Fractal sum of value noise, about -1 to 1.
     */
    protected double fbm( double x, double z, int octaves, int layer ) {
        double sum = 0;
        double amp = 1;
        double total = 0;
        // Each octave has half the amplitude of the one before, and dividing by the total keeps
        // the sum within noise's -1..1 range. For example, 3 octaves total 1.75.
        for( int i = 0; i < octaves; i++ ) {
            // layer * 31 gives each layer its own octave ids: 31-35, 62-65 and 93-95 for the calls
            // in getHeight().
            sum += noise(x, z, layer * 31 + i) * amp;
            total += amp;
            amp *= 0.5;
            // Rotate a little per octave to hide the lattice
            double nx = (x * 1.6 - z * 1.2) + 17.3;
            z = (x * 1.2 + z * 1.6) - 9.1;
            x = nx;
        }
        return sum / total;
    }

    protected double noise( double x, double z, int octave ) {
        // Math.floor, so negative coordinates use the lattice point below them.
        double fx = Math.floor(x);
        double fz = Math.floor(z);
        long ix = (long)fx;
        long iz = (long)fz;
        double tx = smooth(x - fx);
        double tz = smooth(z - fz);
        double a = lattice(ix, iz, octave);
        double b = lattice(ix + 1, iz, octave);
        double c = lattice(ix, iz + 1, octave);
        double d = lattice(ix + 1, iz + 1, octave);
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }

    private static double smooth( double t ) {
        // 3t² - 2t³ has zero slope at 0 and 1, so there are no creases at lattice cell edges.
        return t * t * (3 - 2 * t);
    }

    private double lattice( long x, long z, int octave ) {
        // Mixes seed, both lattice coordinates and octave into one 64-bit value, so the same
        // inputs always give the same result.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ ((long)octave << 48);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        // The top 53 bits form a fraction in [0, 1), which is then mapped to [-1, 1).
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    @Override
    public String toString() {
        return "WorldFractal[" + type + ", seed=" + seed + "]";
    }
}
