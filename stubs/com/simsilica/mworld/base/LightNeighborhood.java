// Stand-in for the maker's voxel world library: a leaf's light with its neighbors' around it.
package com.simsilica.mworld.base;

import java.util.HashMap;
import java.util.Map;

import com.simsilica.mblock.CellData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;

/**
 *  Light cells of one leaf in its own coordinates; positions outside it are read from the
 *  neighboring leaf, or answer the default when the world has no light there.
 */
public class LightNeighborhood implements CellData {

    private final World world;
    private final LightData center;
    private final Map<LeafId, LightData> neighbors = new HashMap<>();

    public LightNeighborhood( World world, LightData center ) {
        this.world = world;
        this.center = center;
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        int size = WorldGrids.LEAF_SIZE;
        int dx = Math.floorDiv(x, size);
        int dy = Math.floorDiv(y, size);
        int dz = Math.floorDiv(z, size);
        LightData light = center;
        if( dx != 0 || dy != 0 || dz != 0 ) {
            LeafId id = center.getLeafId().offset(dx, dy, dz);
            if( neighbors.containsKey(id) ) {
                light = neighbors.get(id);
            } else {
                light = world.getLight(id);
                neighbors.put(id, light);
            }
            if( light == null ) {
                return defaultValue;
            }
        }
        return light.getRawCells().getCell(x - dx * size, y - dy * size, z - dz * size, defaultValue);
    }
}
