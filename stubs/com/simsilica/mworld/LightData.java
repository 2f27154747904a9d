// Stand-in for the maker's voxel world library: the light of a leaf's cells as LightUtils values.
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The light of a leaf's cells as LightUtils values.
 */
public class LightData implements java.io.Serializable {

    private LeafId leafId;
    private CellArray cells;

    public LightData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public CellArray getRawCells() {
        return cells;
    }

    public int getCell( int x, int y, int z ) {
        return cells.getCell(x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + "]";
    }
}
