/*
 * Checks world generation for repeatability and spawn placement. Previews of the sample fractal
 * must match for one seed and differ for another. For every fractal type, findSpawn must give an
 * empty, dry cell above sea level that stands on a non-empty block.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.mathd.Vec3d;

import org.junit.jupiter.api.Test;

public class WorldFractalTest {

    private byte[] preview( long seed ) {
        WorldFractal fractal = WorldFractalFactory.createSample(seed);
        Vec3d spawn = WorldUtils.findSpawn(fractal);
        // Starting 32768 units below the spawn x and z centers a 65536-unit square on the spawn,
        // sampled at 64 by 64.
        return WorldUtils.createPreview(fractal, 64, spawn.x - 32768, spawn.z - 32768, 65536);
    }

    @Test
    public void sameSeedGivesSamePreviewAndAnotherSeedAnother() {
        byte[] a = preview(12345);
        // Each of the 64 by 64 pixels takes four bytes.
        assertEquals(64 * 64 * 4, a.length);
        assertArrayEquals(a, preview(12345));
        assertFalse(java.util.Arrays.equals(a, preview(54321)));
    }

    @Test
    public void spawnIsOnDryLandAtGroundLevel() {
        for( String type : WorldFractalFactory.getFractalTypes() ) {
            WorldFractal fractal = WorldFractalFactory.create(type, 7);
            Vec3d spawn = WorldUtils.findSpawn(fractal);
            int x = (int)Math.floor(spawn.x);
            int y = (int)spawn.y;
            int z = (int)Math.floor(spawn.z);
            assertTrue(y > fractal.getSeaLevel(), type);
            // The spawn cell itself is empty and the cell beneath it is not, so the player stands
            // on ground.
            assertEquals(WorldFractal.EMPTY, fractal.getBlockType(x, y, z), type);
            assertNotEquals(WorldFractal.EMPTY, fractal.getBlockType(x, y - 1, z), type);
            assertFalse(fractal.isWater(x, y, z), type);
        }
    }
}
