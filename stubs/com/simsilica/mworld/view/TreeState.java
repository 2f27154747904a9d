// Stand-in for the maker's voxel world library: the far tree billboards view (plain, draws nothing).
package com.simsilica.mworld.view;

import com.simsilica.sim.Blackboard;

/**
 *  Draws the far tree billboards view; a plain stand-in that only keeps its settings.
 */
public class TreeState extends AbstractViewState {

    public TreeState( Blackboard blackboard ) {
        super(blackboard);
    }
}
