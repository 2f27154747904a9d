// Stand-in for the maker's character rig library: a tracked point on a model.
package com.simsilica.crig;

import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.simsilica.mathd.Vec3d;

/**
 *  Follows a spatial of a model: update() reads its world translation, or the center of its
 *  world bounds when useBoundsCenter is set.
 */
public class AttachmentPoint {

    private final Spatial target;
    private final boolean useBoundsCenter;
    private final Vec3d translation = new Vec3d();

    public AttachmentPoint( String name, Spatial target, boolean useBoundsCenter ) {
        this.target = target;
        this.useBoundsCenter = useBoundsCenter;
        update();
    }

    public void update() {
        Vector3f v;
        if( useBoundsCenter && target.getWorldBound() != null ) {
            v = target.getWorldBound().getCenter();
        } else {
            v = target.getWorldTranslation();
        }
        translation.set(v.x, v.y, v.z);
    }

    public Vec3d getTranslation() {
        return translation;
    }
}
