// Stand-in for the GUI toolkit's FocusChangeEvent: which element gained or lost the focus.
package com.simsilica.lemur.focus;

import com.jme3.scene.Spatial;

/**
 *  Names the element whose keyboard focus changed.
 */
public class FocusChangeEvent {

    private final Spatial source;

    public FocusChangeEvent( Spatial source ) {
        this.source = source;
    }
}
