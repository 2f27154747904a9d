// Stand-in for the maker's voxel world library: one changed cell value.
package com.simsilica.mworld.transaction;

import com.simsilica.mathd.Vec3i;

/**
 *  A cell's location (relative to its leaf) with its value before and after the change.
 */
public class CellEdit implements java.io.Serializable {

    private Vec3i cellLocation;
    private int oldValue;
    private int newValue;

    public CellEdit( Vec3i cellLocation, int oldValue, int newValue ) {
        this.cellLocation = cellLocation;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Vec3i getCellLocation() {
        return cellLocation;
    }

    @Override
    public String toString() {
        return "CellEdit[" + cellLocation + ": " + oldValue + " -> " + newValue + "]";
    }
}
