// Stand-in for the maker's body position library: marks an entity as a large object.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 *  Marks an entity large enough to be seen from farther away, found through LargeGridCell.
 */
public class LargeObject implements EntityComponent, java.io.Serializable {

    @Override
    public boolean equals( Object o ) {
        return o instanceof LargeObject;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
