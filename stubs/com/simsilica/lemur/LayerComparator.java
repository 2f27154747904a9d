// Stand-in for the GUI toolkit's LayerComparator: sorts geometry by an explicit layer, then by depth.
package com.simsilica.lemur;

import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.GeometryComparator;
import com.jme3.renderer.queue.GuiComparator;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

/**
 *  Draws geometry in the order of the "layer" user data found on it or its
 *  nearest ancestor (default 0); equal layers fall back to the GUI's z order.
 */
public class LayerComparator implements GeometryComparator {

    public static final String LAYER = "layer";

    private final GeometryComparator delegate;

    public LayerComparator( boolean gui ) {
        this.delegate = gui ? new GuiComparator() : new com.jme3.renderer.queue.TransparentComparator();
    }

    public static void setLayer( Spatial s, int layer ) {
        s.setUserData(LAYER, layer);
    }

    public static int getLayer( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            Integer layer = s.getUserData(LAYER);
            if( layer != null ) {
                return layer;
            }
        }
        return 0;
    }

    @Override
    public void setCamera( Camera cam ) {
        delegate.setCamera(cam);
    }

    @Override
    public int compare( Geometry a, Geometry b ) {
        int la = getLayer(a);
        int lb = getLayer(b);
        if( la != lb ) {
            return Integer.compare(la, lb);
        }
        return delegate.compare(a, b);
    }
}
