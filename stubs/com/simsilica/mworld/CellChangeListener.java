// Stand-in for the maker's voxel world library: listens for cell and light edits.
package com.simsilica.mworld;

/**
 *  Told of the cell and light edits in a leaf; may be called from any thread.
 */
public interface CellChangeListener {
    public void cellChanged( CellChangeEvent event );
}
