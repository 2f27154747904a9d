// Stand-in for the maker's voxel block library: read access to a 3D block of int cells.
package com.simsilica.mblock;

/**
 *  Something that answers an int value per cell position: block values, light values, or a
 *  constant.  Positions outside the data answer the given default.
 */
public interface CellData {

    public int getCell( int x, int y, int z, int defaultValue );

    /**
     *  Same as getCell(x, y, z, 0).
     */
    public default int getCell( int x, int y, int z ) {
        return getCell(x, y, z, 0);
    }
}
