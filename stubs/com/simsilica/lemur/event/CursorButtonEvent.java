// Stand-in for the GUI toolkit's CursorButtonEvent: a mouse button press or release over an element.
package com.simsilica.lemur.event;

import com.jme3.collision.CollisionResult;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;

/**
 *  A mouse button change; index 0 is the left button, 1 the right.
 */
public class CursorButtonEvent extends AbstractCursorEvent {

    private final int buttonIndex;
    private final boolean pressed;

    public CursorButtonEvent( int buttonIndex, boolean pressed, ViewPort view, Spatial target,
                              float x, float y, CollisionResult collision ) {
        super(view, target, x, y, collision);
        this.buttonIndex = buttonIndex;
        this.pressed = pressed;
    }

    public int getButtonIndex() {
        return buttonIndex;
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public String toString() {
        return "CursorButtonEvent[button=" + buttonIndex + ", pressed=" + pressed + ", x=" + getX() + ", y=" + getY() + "]";
    }
}
