// Stand-in for the GUI toolkit's CursorListener: receives cursor events for a spatial.
package com.simsilica.lemur.event;

import com.jme3.scene.Spatial;

/**
 *  Told of button and motion events on the spatial it was added to (target is the
 *  spatial under the cursor, capture the one that got the button press).
 */
public interface CursorListener {

    void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture );

    void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture );

    void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture );

    void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture );
}
