// Stand-in for the maker's voxel world library: a height image of one tile.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.TileId;

/**
 *  Heights over a tile, size by size samples, x fastest; NaN where there is nothing.
 */
public class TerrainImage implements java.io.Serializable {

    private TileId tileId;
    private TerrainImageType type;
    private Resolution resolution;
    private int size;
    private float[] heights;

    public TerrainImage( TileId tileId, TerrainImageType type, Resolution resolution, int size, float[] heights ) {
        this.tileId = tileId;
        this.type = type;
        this.resolution = resolution;
        this.size = size;
        this.heights = heights;
    }

    public int getSize() {
        return size;
    }

    public float getHeight( int x, int z ) {
        return heights[x + z * size];
    }
}
