// Stand-in for the maker's voxel world library: notice that a leaf's cells changed.
package com.simsilica.mworld;

/**
 *  Tells that the cells of a leaf changed.
 */
public class LeafChangeEvent implements java.io.Serializable {

    private LeafId leafId;

    public LeafChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return "LeafChangeEvent[" + leafId + "]";
    }
}
