// Stand-in for the GUI toolkit's DragHandler: a cursor listener that drags its spatial with the mouse.
package com.simsilica.lemur.event;

import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

/**
 *  A left press on the spatial starts a drag; while the cursor moves the spatial
 *  follows it (in screen pixels, scaled into its parent's space); release ends it.
 */
public class DragHandler extends DefaultCursorListener {

    private Spatial dragged;
    private float xStart, yStart;
    private Vector3f startPos;

    @Override
    public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        super.cursorButtonEvent(event, target, capture);
        if( event.getButtonIndex() != 0 ) {
            return;
        }
        if( event.isPressed() ) {
            dragged = findOwner(target);
            if( dragged != null ) {
                xStart = event.getX();
                yStart = event.getY();
                startPos = dragged.getLocalTranslation().clone();
                event.setConsumed();
            }
        } else if( dragged != null ) {
            dragged = null;
            event.setConsumed();
        }
    }

    /** The ancestor of the target that carries this handler. */
    private Spatial findOwner( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            CursorEventControl c = s.getControl(CursorEventControl.class);
            if( c != null && c.getListeners().contains(this) ) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
        if( dragged == null ) {
            return;
        }
        Vector3f scale = dragged.getParent() == null ? Vector3f.UNIT_XYZ : dragged.getParent().getWorldScale();
        float dx = (event.getX() - xStart) / scale.x;
        float dy = (event.getY() - yStart) / scale.y;
        dragged.setLocalTranslation(startPos.x + dx, startPos.y + dy, startPos.z);
        event.setConsumed();
    }
}
