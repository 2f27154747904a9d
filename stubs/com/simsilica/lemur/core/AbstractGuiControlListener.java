// Stand-in for the GUI toolkit's AbstractGuiControlListener: a GuiControlListener that ignores everything.
package com.simsilica.lemur.core;

import com.jme3.math.Vector3f;

/**
 *  Base listener with empty methods; subclasses override what they need.
 */
public abstract class AbstractGuiControlListener implements GuiControlListener {

    @Override
    public void reshape( GuiControl source, Vector3f pos, Vector3f size ) {
    }

    @Override
    public void focusGained( GuiControl source ) {
    }

    @Override
    public void focusLost( GuiControl source ) {
    }
}
