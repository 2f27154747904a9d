package zenratia;

import com.simsilica.mathd.Grid;

/**
 *  Constants shared by the client and the game: world grids, camera defaults
 *  and the world database versions this build reads.
 */
public class GameConstants {

    /**
     *  The versions of the world database parts ("name:version", comma separated)
     *  this build reads; a world stored with other versions is incompatible.
     */
    public static final String WORLD_DB_VERSIONS = "entities:1,world:1";

    /**
     *  Vertical field of view of the game camera, in degrees.
     */
    public static final float DEFAULT_FOV = 60f;

    /**
     *  Height of the grid columns below: one cell spans the whole world height,
     *  so for world y in 0 until this height the cell y and its world y are 0.
     */
    public static final int COLUMN_HEIGHT = 1 << 16;

    /**
     *  The 32 x 32 x 32 cells of terrain leaves.
     */
    public static final Grid LEAF_GRID = new Grid(32, 32, 32);

    /**
     *  Columns with the leaf grid's 32-unit x/z spacing that bin objects, sounds and claims.
     */
    public static final Grid PHYSICS_GRID = new Grid(32, COLUMN_HEIGHT, 32);

    /**
     *  Coarser 128-unit columns that bin large objects.
     */
    public static final Grid LARGE_OBJECT_GRID = new Grid(128, COLUMN_HEIGHT, 128);

    /**
     * Holds only static constants and is never instantiated. A large-object column spans 128 / 32
     * = 4 physics columns on each of x and z, so 16 physics columns in all.
     */
    private GameConstants() {
    }
}
