// Stand-in for the maker's voxel world library: the id of a vertical column of leaves.
package com.simsilica.mworld;

/**
 *  A column of leaves by its leaf x and z.
 */
public final class ColumnId implements java.io.Serializable {

    private final int x;
    private final int z;

    public ColumnId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public TileId getTileId() {
        return TileId.fromWorld(new com.simsilica.mathd.Vec3i(x * WorldGrids.LEAF_SIZE, 0, z * WorldGrids.LEAF_SIZE));
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof ColumnId && ((ColumnId)o).x == x && ((ColumnId)o).z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "ColumnId[" + x + ", " + z + "]";
    }
}
