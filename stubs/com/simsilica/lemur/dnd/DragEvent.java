// Stand-in for the GUI toolkit's drag event: where a drag is and what it hits.
package com.simsilica.lemur.dnd;

import com.jme3.collision.CollisionResult;
import com.jme3.math.Vector2f;
import com.jme3.renderer.ViewPort;

/**
 *  A drag event for one DragAndDropListener: the session, the cursor
 *  location and the collision with the listener's spatial.
 */
public class DragEvent {

    private final DragSession session;
    private final ViewPort viewPort;
    private final Vector2f location;
    private final CollisionResult collision;

    public DragEvent( DragSession session, ViewPort viewPort, Vector2f location, CollisionResult collision ) {
        this.session = session;
        this.viewPort = viewPort;
        this.location = location;
        this.collision = collision;
    }

    public DragSession getSession() {
        return session;
    }

    public ViewPort getViewPort() {
        return viewPort;
    }

    public Vector2f getLocation() {
        return location;
    }

    /**
     *  The hit on the listener's spatial (target or source), null when the
     *  cursor is not over it.
     */
    public CollisionResult getCollision() {
        return collision;
    }

    @Override
    public String toString() {
        return "DragEvent[location=" + location + ", contact="
                + (collision == null ? null : collision.getContactPoint()) + ", " + session + "]";
    }
}
