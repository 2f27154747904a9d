// Stand-in for the GUI toolkit's GuiComponent: one layer (background, insets, text, layout...) of an element.
package com.simsilica.lemur.core;

import com.jme3.math.Vector3f;

/**
 *  A part of a GUI element, stacked in its GuiControl from outermost to innermost.
 *  Preferred sizes are gathered innermost first; reshape runs outermost first and
 *  each component takes its share of pos/size before passing them on.
 */
public interface GuiComponent {

    void attach( GuiControl parent );

    void detach( GuiControl parent );

    /** Grows 'size' (the needs of the inner components) by what this component needs. */
    void calculatePreferredSize( Vector3f size );

    /** Lays this component out in pos/size (top-left origin, y down) and shrinks them for the inner ones. */
    void reshape( Vector3f pos, Vector3f size );
}
