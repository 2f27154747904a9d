// Stand-in for the GUI toolkit's CursorMotionEvent: the cursor moving over, onto or off an element.
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

/**
 *  A cursor position with the hit on the element under it (null when off it).
 */
public class CursorMotionEvent extends AbstractCursorEvent {

    public CursorMotionEvent( ViewPort view, Spatial target, float x, float y, CollisionResult collision ) {
        super(view, target, x, y, collision);
    }
}
