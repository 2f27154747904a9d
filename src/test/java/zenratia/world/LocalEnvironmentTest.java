/*
 * Checks LocalEnvironment against a small in-memory world: the sun light of the viewer's cell, how
 * far the viewer is below the fluid surface, how many trees lie ahead, and that update() reports a
 * change only when the viewer enters another cell. TestWorld fixes the fluid, light and tree data.
 * The at() helper places a fresh environment at a position and calls update() once before its
 * readings are checked.
 */
package zenratia.world;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.MemoryWorld;
import com.simsilica.mworld.tile.Resolution;

import static org.junit.jupiter.api.Assertions.*;

public class LocalEnvironmentTest {

    /**
     *  Fluid fills y 0-9, full sun except sun 4 at cell (5, 5, 5), trees as given.
     */
    static class TestWorld extends MemoryWorld {
        /**
         * Tree positions in world coordinates, filled by a test before the environment is updated.
         */
        List<Vec3d> trees = new ArrayList<>();

        TestWorld() {
            // Fills fluid value 1 into rows y 0 to 9 of every leaf whose world origin y is 0, so
            // higher leaves hold no fluid.
            super(null, id -> {
                CellArray fluid = new CellArray(WorldGrids.LEAF_SIZE);
                if( id.getWorld(null).y == 0 ) {
                    for( int x = 0; x < WorldGrids.LEAF_SIZE; x++ )
                        for( int y = 0; y < 10; y++ )
                            for( int z = 0; z < WorldGrids.LEAF_SIZE; z++ )
                                fluid.setCell(x, y, z, 1);
                }
                return fluid;
            }, null, 0, 256);
        }

        @Override
        public LightData getLight( LeafId id ) {
            CellArray light = new CellArray(WorldGrids.LEAF_SIZE);
            // Every cell gets direct sun except cell (5, 5, 5), which gets sun level 4 packed
            // through toLight.
            light.clear(LightUtils.DIRECT_SUN);
            light.setCell(5, 5, 5, LightUtils.toLight(0, 0, 0, 4));
            return new LightData(id, light);
        }

        @Override
        public List<Vec3d> getTrees( TileId tile, Resolution resolution ) {
            List<Vec3d> result = new ArrayList<>();
            for( Vec3d t : trees ) {
                // Only trees whose own tile equals the requested tile are returned, and the
                // resolution is ignored.
                if( TileId.fromWorld(t).equals(tile) ) {
                    result.add(t);
                }
            }
            return result;
        }
    }

    private static LocalEnvironment at( TestWorld world, double x, double y, double z ) {
        LocalEnvironment env = new LocalEnvironment(world);
        env.setPosition(new Vec3d(x, y, z));
        env.update();
        return env;
    }

    @Test
    public void sunIsTheSunLightOfTheViewerCell() {
        // 5.5 falls in cell 5, the dim cell, so sun is 4; 6.5 falls in cell 6, which reads 15.
        assertEquals(4, at(new TestWorld(), 5.5, 5.5, 5.5).getSun());
        assertEquals(15, at(new TestWorld(), 6.5, 5.5, 5.5).getSun());
    }

    @Test
    public void underwaterFactorRisesBelowTheSurface() {
        // At y 5 the viewer is well inside the fluid that ends at y 10 and reads 1, at 9.9 it is
        // 0.1 below the surface and reads 0.4, and at 12 it is above the fluid and reads 0.
        assertEquals(1, at(new TestWorld(), 1, 5, 1).getUnderwaterFactor(), 1e-9);
        assertEquals(0.4, at(new TestWorld(), 1, 9.9, 1).getUnderwaterFactor(), 1e-9);
        assertEquals(0, at(new TestWorld(), 1, 12, 1).getUnderwaterFactor(), 1e-9);
    }

    @Test
    public void forestFactorCountsTreesAheadOfTheViewer() {
        TestWorld world = new TestWorld();
        for( int i = 0; i < 6; i++ ) {
            // Six trees 20 units ahead of the viewer along +z.
            world.trees.add(new Vec3d(1000 + i, 20, 1020));
        }
        // This tree is 100 units behind a viewer looking along +z, so it must not raise the
        // factor.
        world.trees.add(new Vec3d(1000, 20, 900));
        LocalEnvironment env = new LocalEnvironment(world);
        env.setPosition(new Vec3d(1000, 20, 1000));
        env.setLook(new Vec3d(0, 0, 1));
        env.update();
        assertEquals(0.5, env.getForestFactor(), 1e-9);
    }

    @Test
    public void updateReportsChangesOnlyWhenTheCellChanges() {
        TestWorld world = new TestWorld();
        // at() has already updated in cell 6; moving into cell 5 changes the cell, so update()
        // returns true.
        LocalEnvironment env = at(world, 6.5, 5.5, 5.5);
        env.setPosition(new Vec3d(5.5, 5.5, 5.5));
        assertTrue(env.update());
        // This position still floors to cell (5, 5, 5), so nothing is reported.
        env.setPosition(new Vec3d(5.7, 5.2, 5.9));
        assertFalse(env.update());
    }
}
