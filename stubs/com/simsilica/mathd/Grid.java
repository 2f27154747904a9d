// Stand-in for the maker's double/int math library: a regular grid of box cells over world space.
package com.simsilica.mathd;

/**
 *  Divides world space into cells of a fixed size.  A cell's id packs its cell coordinates
 *  (21 signed bits each) into one long.
 */
public class Grid implements java.io.Serializable {

    private static final int BITS = 21;
    private static final long MASK = (1L << BITS) - 1;

    private final Vec3i cellSize;

    public Grid( int size ) {
        this(size, size, size);
    }

    public Grid( int sizeX, int sizeY, int sizeZ ) {
        this(new Vec3i(sizeX, sizeY, sizeZ));
    }

    public Grid( Vec3i cellSize ) {
        this.cellSize = cellSize.clone();
    }

    public Vec3i worldToCell( double x, double y, double z ) {
        return new Vec3i((int)Math.floor(x / cellSize.x),
                         (int)Math.floor(y / cellSize.y),
                         (int)Math.floor(z / cellSize.z));
    }

    public Vec3i worldToCell( Vec3d world ) {
        return worldToCell(world.x, world.y, world.z);
    }

    public Vec3i worldToCell( Vec3i world ) {
        return new Vec3i(Math.floorDiv(world.x, cellSize.x),
                         Math.floorDiv(world.y, cellSize.y),
                         Math.floorDiv(world.z, cellSize.z));
    }

    /**
     *  Returns the world origin (minimum corner) of the given cell.
     */
    public Vec3i cellToWorld( int x, int y, int z ) {
        return new Vec3i(x * cellSize.x, y * cellSize.y, z * cellSize.z);
    }

    public Vec3i cellToWorld( Vec3i cell ) {
        return cellToWorld(cell.x, cell.y, cell.z);
    }

    public long cellToId( int x, int y, int z ) {
        return ((x & MASK) << (BITS * 2)) | ((y & MASK) << BITS) | (z & MASK);
    }

    public GridCell getContainingCell( Vec3d world ) {
        return new GridCell(this, worldToCell(world));
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Grid && ((Grid)o).cellSize.equals(cellSize);
    }

    @Override
    public int hashCode() {
        return cellSize.hashCode();
    }

    @Override
    public String toString() {
        return "Grid[cellSize=" + cellSize + "]";
    }
}
