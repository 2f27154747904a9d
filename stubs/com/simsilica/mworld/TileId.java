// Stand-in for the maker's voxel world library: the id of a 1024 square tile of the world.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  A tile by its x and z in WorldGrids.TILE_GRID; tiles span all heights.
 */
public final class TileId implements java.io.Serializable {

    private int x;
    private int z;

    public TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( Vec3d world ) {
        return fromWorld(world.floor());
    }

    public static TileId fromWorld( Vec3i world ) {
        return new TileId(Math.floorDiv(world.x, WorldGrids.TILE_SIZE), Math.floorDiv(world.z, WorldGrids.TILE_SIZE));
    }

    public long getId() {
        return WorldGrids.TILE_GRID.cellToId(x, 0, z);
    }

    /**
     *  Returns the world origin of the tile (y is 0), in store if not null.
     */
    public Vec3i getWorld( Vec3i store ) {
        Vec3i origin = new Vec3i(x * WorldGrids.TILE_SIZE, 0, z * WorldGrids.TILE_SIZE);
        return store == null ? origin : store.set(origin);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof TileId && ((TileId)o).x == x && ((TileId)o).z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
