// Stand-in part of the GUI toolkit's focus handling: sends typed keys to the focused text element.
package com.simsilica.lemur.event;

import com.jme3.input.RawInputListener;
import com.jme3.input.event.*;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.GuiGlobals;

/**
 *  Listens on the InputManager ahead of the input mapper; a key used by the
 *  focused element is consumed so no key mapping fires for it.  Also passes
 *  button events to the cursor picking so the focus follows clicks in order.
 */
public class KeyFocusDispatcher implements RawInputListener {

    private final GuiGlobals globals;

    public KeyFocusDispatcher( GuiGlobals globals ) {
        this.globals = globals;
    }

    @Override
    public void onKeyEvent( KeyInputEvent evt ) {
        Spatial focus = globals.getFocus();
        if( focus instanceof GuiGlobals.FocusTarget && ((GuiGlobals.FocusTarget)focus).keyTyped(evt) ) {
            evt.setConsumed();
        }
    }

    @Override
    public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onJoyAxisEvent( JoyAxisEvent evt ) {
    }

    @Override
    public void onJoyButtonEvent( JoyButtonEvent evt ) {
    }

    @Override
    public void onMouseMotionEvent( MouseMotionEvent evt ) {
    }

    @Override
    public void onMouseButtonEvent( MouseButtonEvent evt ) {
        // A click may move the focus before the keys queued after it in the same frame
        globals.getMouseState().onMouseButtonEvent(evt);
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }
}
