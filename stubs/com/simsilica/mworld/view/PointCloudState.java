// Stand-in for the maker's voxel world library: the far structures point cloud (plain, draws nothing).
package com.simsilica.mworld.view;

import com.simsilica.sim.Blackboard;

/**
 *  Draws far structures as points; a plain stand-in that only keeps its settings.
 */
public class PointCloudState extends AbstractViewState {

    private final boolean fadeIn;
    private String workerPoolId = "regularWorkers";

    public PointCloudState( Blackboard blackboard, boolean fadeIn ) {
        super(blackboard);
        this.fadeIn = fadeIn;
    }

    public PointCloudState workerPoolId( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
        return this;
    }
}
