// Stand-in for the maker's voxel world library: the mid-distance terrain view (plain, draws nothing).
package com.simsilica.mworld.view;

import com.simsilica.sim.Blackboard;

/**
 *  Draws the mid-distance terrain view; a plain stand-in that only keeps its settings.
 */
public class TerrainState extends AbstractViewState {

    public TerrainState( Blackboard blackboard ) {
        super(blackboard);
    }
}
