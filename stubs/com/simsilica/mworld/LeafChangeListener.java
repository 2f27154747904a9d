// Stand-in for the maker's voxel world library: listens for changed leaves.
package com.simsilica.mworld;

/**
 *  Told when a leaf changes; may be called from any thread.
 */
public interface LeafChangeListener {
    public void leafChanged( LeafChangeEvent event );
}
