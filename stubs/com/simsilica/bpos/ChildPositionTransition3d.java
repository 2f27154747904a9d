// Stand-in for the maker's body position library: a timed move that may be relative to a parent.
package com.simsilica.bpos;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

/**
 *  A position transition that also tells the parent entity (null for none; positions are then
 *  relative to it) and whether the body is visible.
 */
public class ChildPositionTransition3d extends PositionTransition3d {

    private EntityId parentId;
    private boolean visible;

    public ChildPositionTransition3d( long startTime, Vec3d startPos, Quatd startRot,
                                      long endTime, Vec3d endPos, Quatd endRot,
                                      EntityId parentId, boolean visible ) {
        super(startTime, startPos, startRot, endTime, endPos, endRot);
        this.parentId = parentId;
        this.visible = visible;
    }

    public EntityId getParentId( long time, boolean clamp ) {
        return parentId;
    }

    public boolean getVisibility( long time ) {
        return visible;
    }
}
