// Stand-in for the maker's voxel world library: the fluid cells of a leaf.
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The fluid cells of a leaf: 0 for none, else a fluid level.
 */
public class FluidData implements java.io.Serializable {

    private LeafId leafId;
    private CellArray cells;

    public FluidData( LeafId leafId, CellArray cells ) {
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
