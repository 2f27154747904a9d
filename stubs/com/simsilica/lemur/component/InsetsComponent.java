// Stand-in for the GUI toolkit's insets component: fixed space around the inner components.
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;

import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.core.AbstractGuiComponent;

/**
 *  Adds the insets to the preferred size and keeps them clear when laying out.
 */
public class InsetsComponent extends AbstractGuiComponent {

    private Insets3f insets;

    public InsetsComponent( Insets3f insets ) {
        this.insets = insets;
    }

    public Insets3f getInsets() {
        return insets;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        size.x += insets.left + insets.right;
        size.y += insets.top + insets.bottom;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        pos.x += insets.left;
        pos.y -= insets.top;
        size.x = Math.max(0, size.x - insets.left - insets.right);
        size.y = Math.max(0, size.y - insets.top - insets.bottom);
    }
}
