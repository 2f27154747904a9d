// Stand-in for the maker's voxel block library: the contents of a ".blocks" file.
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

/**
 *  A block object: its block cells plus a second cell layer stored alongside them.
 */
public class BlockObject {

    public CellArray cells;
    public CellArray extra;

    public BlockObject( CellArray cells, CellArray extra ) {
        this.cells = cells;
        this.extra = extra;
    }
}
