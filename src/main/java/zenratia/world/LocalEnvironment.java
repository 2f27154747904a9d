package zenratia.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;

/**
 *  What the world is like around the viewer: sun light (0-15) at the
 *  viewer's cell, how far under water the viewer is and how much forest is
 *  in view.  Recomputed when the viewer enters another cell, or every
 *  REFRESH_FRAMES updates since light and fluid change by themselves.
 */
public class LocalEnvironment {

    public static final int REFRESH_FRAMES = 30;

    /**
     *  Trees are counted within this distance of the point FOREST_LOOK_AHEAD
     *  ahead of the viewer; FOREST_TREES of them make a full forest.
     */
    public static final double FOREST_RADIUS = 24;
    public static final double FOREST_LOOK_AHEAD = 8;
    public static final int FOREST_TREES = 12;

    /**
     *  The underwater factor rises from 0 at the fluid surface to 1 this far below it.
     */
    public static final double SURFACE_DEPTH = 0.25;

    private World world;
    private final Vec3d position = new Vec3d();
    /**
     * Until setLook() is called, the viewer looks along +z.
     */
    private final Vec3d look = new Vec3d(0, 0, 1);
    private Vec3i lastCell;
    private int frames;
    private final Map<TileId, List<Vec3d>> trees = new HashMap<>();

    /**
     * Starts at full sun, so the first update() reports a change only if the viewer's cell is
     * darker.
     */
    private int sun = 15;
    private double underwaterFactor;
    private double forestFactor;

    public LocalEnvironment( World world ) {
        this.world = world;
    }

    public void setPosition( Vec3d position ) {
        this.position.set(position);
    }

    public void setLook( Vec3d look ) {
        this.look.set(look);
    }

    /**
     *  Recomputes the values if due; returns true when any of them changed.
     */
    public boolean update() {
        // Math.floor instead of an int cast, so -0.5 falls in cell -1 rather than 0.
        Vec3i cell = new Vec3i((int)Math.floor(position.x), (int)Math.floor(position.y), (int)Math.floor(position.z));
        // lastCell starts null, so the first call always computes. ++frames runs only while the
        // viewer stays in the same cell, and a move resets it below. After release() nothing is
        // recomputed.
        if( world == null || (cell.equals(lastCell) && ++frames < REFRESH_FRAMES) ) {
            return false;
        }
        lastCell = cell;
        frames = 0;
        int newSun = calculateSun(cell);
        double newWater = calculateUnderwater(cell);
        double newForest = calculateForest();
        // Exact comparison, so any small drift in a factor counts as a change.
        boolean changed = newSun != sun || newWater != underwaterFactor || newForest != forestFactor;
        sun = newSun;
        underwaterFactor = newWater;
        forestFactor = newForest;
        return changed;
    }

    public int getSun() {
        return sun;
    }

    public double getUnderwaterFactor() {
        return underwaterFactor;
    }

    public double getForestFactor() {
        return forestFactor;
    }

    public void release() {
        world = null;
        trees.clear();
    }

    /**
     * floorMod keeps negative coordinates in 0..LEAF_SIZE-1. For example, -1 maps to LEAF_SIZE -
     * 1, where % would give -1.
     */
    private static int local( int v ) {
        return Math.floorMod(v, WorldGrids.LEAF_SIZE);
    }

    protected int calculateSun( Vec3i cell ) {
        LightData light = world.getLight(LeafId.fromWorld(cell));
        if( light == null ) {
            // Outside the world's height range: open sky
            return 15;
        }
        return LightUtils.sun(light.getCell(local(cell.x), local(cell.y), local(cell.z)));
    }

    protected boolean hasFluid( int x, int y, int z ) {
        FluidData fluid = world.getFluid(LeafId.fromWorld(x, y, z));
        return fluid != null && fluid.getCell(local(x), local(y), local(z)) != 0;
    }

    protected double calculateUnderwater( Vec3i cell ) {
        if( !hasFluid(cell.x, cell.y, cell.z) ) {
            return 0;
        }
        // Fluid in the cell above means the viewer is fully submerged.
        if( hasFluid(cell.x, cell.y + 1, cell.z) ) {
            return 1;
        }
        // The fluid surface is taken as the top of the cell. For example, y = 64.9 in cell 64
        // gives depth 0.1 and a factor of 0.1 / 0.25 = 0.4.
        double depth = (cell.y + 1) - position.y;
        return Math.min(1, depth / SURFACE_DEPTH);
    }

    protected double calculateForest() {
        // look is used as given, so a unit vector puts the center 8 units ahead.
        Vec3d center = position.add(look.mult(FOREST_LOOK_AHEAD));
        // The tiles under the corners of the square around the circle
        Set<TileId> tiles = new HashSet<>();
        // The set drops corners that fall in the same tile, so no tile is counted twice.
        for( int dx = -1; dx <= 1; dx += 2 ) {
            for( int dz = -1; dz <= 1; dz += 2 ) {
                tiles.add(TileId.fromWorld(center.add(dx * FOREST_RADIUS, 0, dz * FOREST_RADIUS)));
            }
        }
        int count = 0;
        for( TileId tile : tiles ) {
            // Tree lists are cached per tile until release(). computeIfAbsent stores no null, so a
            // tile with no list is asked for again on the next refresh.
            List<Vec3d> list = trees.computeIfAbsent(tile, t -> world.getTrees(t, null));
            if( list == null ) {
                continue;
            }
            for( Vec3d tree : list ) {
                double x = tree.x - center.x;
                double z = tree.z - center.z;
                if( x * x + z * z <= FOREST_RADIUS * FOREST_RADIUS ) {
                    count++;
                }
            }
        }
        // For example, 6 trees give 0.5, and 12 or more give 1.
        return Math.min(1.0, (double)count / FOREST_TREES);
    }
}
