// Stand-in for the input library's movement target base: what MovementState steers each frame.
package com.simsilica.input;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Receives the look rotation and the movement forces from MovementState.  Forces are
 *  in the rotation's local frame as jME cameras use it: x to the left, y up, z forward, already
 *  scaled by the walk or run speed.
 */
public abstract class AbstractMovementTarget {

    private final Quatd rotation = new Quatd();

    /**
     *  Called every frame MovementState is enabled with the look rotation and forces.
     */
    public abstract void move( Quatd rotation, Vec3d forces, double tpf );

    /**
     *  Called when the look rotation changes.
     */
    public void setRotation( Quatd rotation ) {
        this.rotation.set(rotation);
    }

    public Quatd getRotation() {
        return rotation;
    }
}
