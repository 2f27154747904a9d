// Stand-in part of the GUI toolkit's cursor events: the common data of button and motion events.
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

/**
 *  Where the cursor was (screen pixels), what it hit and whether a listener used the event.
 */
public abstract class AbstractCursorEvent {

    private final ViewPort view;
    private final Spatial target;
    private final float x, y;
    private final CollisionResult collision;
    private boolean consumed;

    protected AbstractCursorEvent( ViewPort view, Spatial target, float x, float y, CollisionResult collision ) {
        this.view = view;
        this.target = target;
        this.x = x;
        this.y = y;
        this.collision = collision;
    }

    public ViewPort getViewPort() {
        return view;
    }

    /** The spatial (with a CursorEventControl) under the cursor, or null. */
    public Spatial getTarget() {
        return target;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The hit on the target (contact point, normal, geometry), or null. */
    public CollisionResult getCollision() {
        return collision;
    }

    public void setConsumed() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
