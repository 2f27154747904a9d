// Stand-in for the maker's voxel block library: a sized 3D array of int cells.
package com.simsilica.mblock;

import java.util.Arrays;

import com.simsilica.mathd.Vec3i;

/**
 *  A box of int cells, x fastest, then z, then y.  Reads out of range answer a default (0 for
 *  the three-argument getCell); writes out of range throw.
 */
public class CellArray implements CellData, Cloneable, java.io.Serializable {

    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int[] cells;

    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public Vec3i getSize() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    public boolean contains( int x, int y, int z ) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    protected int index( int x, int y, int z ) {
        return x + (z + y * sizeZ) * sizeX;
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        if( !contains(x, y, z) ) {
            return defaultValue;
        }
        return cells[index(x, y, z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        if( !contains(x, y, z) ) {
            throw new IndexOutOfBoundsException("Cell " + x + ", " + y + ", " + z + " outside " + getSize());
        }
        cells[index(x, y, z)] = value;
    }

    /**
     *  Becomes a copy of the other array, taking its size.
     */
    public void set( CellArray other ) {
        this.sizeX = other.sizeX;
        this.sizeY = other.sizeY;
        this.sizeZ = other.sizeZ;
        this.cells = other.cells.clone();
    }

    public void clear() {
        clear(0);
    }

    public void clear( int value ) {
        Arrays.fill(cells, value);
    }

    public boolean isEmpty() {
        for( int c : cells ) {
            if( c != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CellArray clone() {
        CellArray result = new CellArray(0);
        result.set(this);
        return result;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof CellArray) ) {
            return false;
        }
        CellArray other = (CellArray)o;
        return sizeX == other.sizeX && sizeY == other.sizeY && sizeZ == other.sizeZ
                && Arrays.equals(cells, other.cells);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(cells);
    }

    @Override
    public String toString() {
        return "CellArray[" + sizeX + "x" + sizeY + "x" + sizeZ + "]";
    }
}
