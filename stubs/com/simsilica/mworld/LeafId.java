// Stand-in for the maker's voxel world library: the id of one 32-cube leaf of the world.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  A leaf by its cell in WorldGrids.LEAF_GRID.
 */
public final class LeafId implements java.io.Serializable {

    private int x;
    private int y;
    private int z;

    public LeafId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static LeafId fromWorld( int x, int y, int z ) {
        return fromCell(WorldGrids.LEAF_GRID.worldToCell(new Vec3i(x, y, z)));
    }

    public static LeafId fromWorld( Vec3i world ) {
        return fromCell(WorldGrids.LEAF_GRID.worldToCell(world));
    }

    public static LeafId fromWorld( Vec3d world ) {
        return fromCell(WorldGrids.LEAF_GRID.worldToCell(world));
    }

    private static LeafId fromCell( Vec3i cell ) {
        return new LeafId(cell.x, cell.y, cell.z);
    }

    /**
     *  Returns the world origin of the leaf, in store if not null.
     */
    public Vec3i getWorld( Vec3i store ) {
        Vec3i origin = WorldGrids.LEAF_GRID.cellToWorld(x, y, z);
        return store == null ? origin : store.set(origin);
    }

    /**
     *  The leaf offset by the given number of leaves.
     */
    public LeafId offset( int dx, int dy, int dz ) {
        return new LeafId(x + dx, y + dy, z + dz);
    }

    public ColumnId getColumnId() {
        return new ColumnId(x, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof LeafId) ) {
            return false;
        }
        LeafId other = (LeafId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "LeafId[" + x + ", " + y + ", " + z + "]";
    }
}
