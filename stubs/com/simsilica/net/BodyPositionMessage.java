// Stand-in for the maker's networking extras: one position frame of a moving body.
package com.simsilica.net;

import com.jme3.network.AbstractMessage;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The move of a body from one position and rotation to another over a span of
 *  host time (nanoseconds).
 */
public class BodyPositionMessage extends AbstractMessage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long entityId;
    private long startTime;
    private long endTime;
    private Vec3d startPos;
    private Vec3d endPos;
    private Quatd startRot;
    private Quatd endRot;
    private boolean visible;

    public BodyPositionMessage( EntityId entityId, long startTime, Vec3d startPos, Quatd startRot,
                                long endTime, Vec3d endPos, Quatd endRot, boolean visible ) {
        this.entityId = entityId.getId();
        this.startTime = startTime;
        this.startPos = startPos;
        this.startRot = startRot;
        this.endTime = endTime;
        this.endPos = endPos;
        this.endRot = endRot;
        this.visible = visible;
    }

    public EntityId getEntityId() {
        return new EntityId(entityId);
    }

    public ChildPositionTransition3d toFrame() {
        return new ChildPositionTransition3d(startTime, startPos, startRot, endTime, endPos, endRot, null, visible);
    }

    @Override
    public String toString() {
        return "BodyPositionMessage[" + entityId + ", " + endPos + " at " + endTime + "]";
    }
}
