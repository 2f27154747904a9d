// Stand-in for the maker's body position library: the large-object grid cell of an entity.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 *  The id of the large-object grid cell (y 0) a large object is in.
 */
public class LargeGridCell implements EntityComponent, java.io.Serializable {

    private long cellId;

    public LargeGridCell( long cellId ) {
        this.cellId = cellId;
    }

    @Override
    public String toString() {
        return "LargeGridCell[" + cellId + "]";
    }
}
