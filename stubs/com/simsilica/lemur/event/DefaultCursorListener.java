// Stand-in for the GUI toolkit's DefaultCursorListener: a CursorListener that turns press+release into click().
package com.simsilica.lemur.event;

import com.jme3.scene.Spatial;

/**
 *  Empty motion methods; a press followed by a release of the same button with the
 *  cursor still within 3 pixels calls click().
 */
public class DefaultCursorListener implements CursorListener {

    private int downButton = -1;
    private float xDown, yDown;

    @Override
    public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        if( event.isPressed() ) {
            downButton = event.getButtonIndex();
            xDown = event.getX();
            yDown = event.getY();
        } else if( downButton == event.getButtonIndex() ) {
            downButton = -1;
            if( Math.abs(event.getX() - xDown) < 3 && Math.abs(event.getY() - yDown) < 3 ) {
                click(event, target, capture);
            }
        }
    }

    protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }

    @Override
    public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
    }
}
