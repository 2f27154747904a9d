// Stand-in for the maker's voxel world library: the cell and light edits made to a leaf.
package com.simsilica.mworld;

import java.util.Arrays;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.transaction.CellEdit;

/**
 *  The block edits and the resulting light edits in one leaf; edit locations are relative to
 *  the leaf's world origin.
 */
public class CellChangeEvent implements java.io.Serializable {

    private LeafId leafId;
    private CellEdit[] cellChanges;
    private CellEdit[] lightChanges;

    public CellChangeEvent( LeafId leafId, CellEdit[] cellChanges, CellEdit[] lightChanges ) {
        this.leafId = leafId;
        this.cellChanges = cellChanges;
        this.lightChanges = lightChanges;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public Vec3i getLeafWorld() {
        return leafId.getWorld(null);
    }

    public CellEdit[] getLightChanges() {
        return lightChanges;
    }

    @Override
    public String toString() {
        return "CellChangeEvent[" + leafId + ", cells=" + Arrays.toString(cellChanges)
                + ", lights=" + lightChanges.length + "]";
    }
}
