// Stand-in for the maker's voxel block library: cell data with one value everywhere.
package com.simsilica.mblock;

/**
 *  Answers the same value for every cell, for example full sun light for previews.
 */
public class ConstantCellData implements CellData {

    private final int value;

    public ConstantCellData( int value ) {
        this.value = value;
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        return value;
    }

    @Override
    public String toString() {
        return "ConstantCellData[" + Integer.toHexString(value) + "]";
    }
}
