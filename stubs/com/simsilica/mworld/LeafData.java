// Stand-in for the maker's voxel world library: the block cells of a leaf.
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The block cells of a leaf: MaskUtils cell values.
 */
public class LeafData implements java.io.Serializable {

    private LeafId leafId;
    private CellArray cells;

    public LeafData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public CellArray getRawCells() {
        return cells;
    }

    public int getCell( int x, int y, int z ) {
        return cells.getCell(x, y, z);
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + "]";
    }
}
