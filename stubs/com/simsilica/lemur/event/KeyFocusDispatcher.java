// Stand-in part of the GUI toolkit's focus handling: sends typed keys to the focused text element.
package com.simsilica.lemur.event;

import java.util.*;

import com.jme3.input.RawInputListener;
import com.jme3.input.event.*;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.GuiGlobals;

/**
 *  Listens on the InputManager ahead of the input mapper; a key used by the
 *  focused element is consumed so no key mapping fires for it.  Also passes
 *  button events to the cursor picking, keys and clicks in the order they happened
 *  (jME queues a frame's keys ahead of its mouse events), so a click focuses a
 *  field before the keys typed right after it.
 */
public class KeyFocusDispatcher implements RawInputListener {

    private final GuiGlobals globals;
    private final List<InputEvent> pending = new ArrayList<>();

    public KeyFocusDispatcher( GuiGlobals globals ) {
        this.globals = globals;
    }

    @Override
    public void onKeyEvent( KeyInputEvent evt ) {
        pending.add(evt);
    }

    private void dispatchKey( KeyInputEvent evt ) {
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
        pending.sort(Comparator.comparingLong(InputEvent::getTime));
        for( InputEvent evt : pending ) {
            if( evt instanceof KeyInputEvent ) {
                dispatchKey((KeyInputEvent)evt);
            } else {
                globals.getMouseState().onMouseButtonEvent((MouseButtonEvent)evt);
            }
        }
        pending.clear();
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
        pending.add(evt);
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }
}
