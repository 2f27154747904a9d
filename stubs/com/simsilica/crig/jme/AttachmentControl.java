// Stand-in for the maker's character rig library: the named attachment points of a model.
package com.simsilica.crig.jme;

import java.util.HashMap;
import java.util.Map;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.crig.AttachmentPoint;

/**
 *  Gives attachment points by name: a child spatial of that name when the model has one,
 *  else for "com" (center of mass) the center of the model's bounds, else null.
 */
public class AttachmentControl extends AbstractControl {

    public static final String CENTER_OF_MASS = "com";

    private final Map<String, AttachmentPoint> points = new HashMap<>();

    public AttachmentControl() {
    }

    public AttachmentPoint getAttachment( String name ) {
        return points.computeIfAbsent(name, (n) -> {
            Spatial target = spatial instanceof Node ? ((Node)spatial).getChild(n) : null;
            if( target != null ) {
                return new AttachmentPoint(n, target, false);
            }
            return CENTER_OF_MASS.equals(n) ? new AttachmentPoint(n, spatial, true) : null;
        });
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        super.setSpatial(spatial);
        points.clear();
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
