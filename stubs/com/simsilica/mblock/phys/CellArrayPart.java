// Stand-in for the maker's voxel block library: a shape piece made of block cells.
package com.simsilica.mblock.phys;

import com.simsilica.mblock.CellArray;

/**
 *  A part whose form is a cell array of blocks.
 */
public class CellArrayPart extends Part {

    private final CellArray cells;

    public CellArrayPart( String name, CellArray cells, double scale ) {
        super(name, scale);
        this.cells = cells;
    }

    public CellArray getCells() {
        return cells;
    }
}
