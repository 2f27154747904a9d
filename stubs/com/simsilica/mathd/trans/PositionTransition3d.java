// Stand-in for the maker's double/int math library: a timed move from one pose to another.
package com.simsilica.mathd.trans;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Interpolates position and rotation between a start time and an end time (nanoseconds or any
 *  consistent time unit).
 */
public class PositionTransition3d {

    protected long startTime;
    protected Vec3d startPos;
    protected Quatd startRot;
    protected long endTime;
    protected Vec3d endPos;
    protected Quatd endRot;

    public PositionTransition3d( long startTime, Vec3d startPos, Quatd startRot,
                                 long endTime, Vec3d endPos, Quatd endRot ) {
        this.startTime = startTime;
        this.startPos = startPos;
        this.startRot = startRot;
        this.endTime = endTime;
        this.endPos = endPos;
        this.endRot = endRot;
    }

    public long getStartTime() {
        return startTime;
    }

    public Vec3d getStartPosition() {
        return startPos;
    }

    public Vec3d getEndPosition() {
        return endPos;
    }

    public boolean containsTime( long time ) {
        return time >= startTime && time <= endTime;
    }

    /**
     *  Returns the fraction of the way from start to end at time; clamp keeps it in [0, 1].
     */
    protected double fraction( long time, boolean clamp ) {
        if( endTime == startTime ) {
            return time < startTime ? 0 : 1;
        }
        double t = (double)(time - startTime) / (double)(endTime - startTime);
        if( clamp ) {
            t = Math.max(0, Math.min(1, t));
        }
        return t;
    }

    public Vec3d getPosition( long time, boolean clamp ) {
        return new Vec3d().interpolateLocal(startPos, endPos, fraction(time, clamp));
    }

    public Quatd getRotation( long time, boolean clamp ) {
        double t = fraction(time, clamp);
        if( t <= 0 ) {
            return startRot.clone();
        }
        if( t >= 1 ) {
            return endRot.clone();
        }
        return new Quatd().slerpLocal(startRot, endRot, t);
    }
}
