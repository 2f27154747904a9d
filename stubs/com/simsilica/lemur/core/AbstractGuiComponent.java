// Stand-in for the GUI toolkit's component base: keeps the owning GuiControl and clones cleanly.
package com.simsilica.lemur.core;

import com.jme3.scene.Node;

/**
 *  Base of the toolkit's components.  A clone is detached, so one styled
 *  component can be copied onto many elements.
 */
public abstract class AbstractGuiComponent implements GuiComponent, Cloneable {

    private GuiControl guiControl;

    @Override
    public void attach( GuiControl parent ) {
        this.guiControl = parent;
        onAttach(parent.getNode());
        invalidate();
    }

    @Override
    public void detach( GuiControl parent ) {
        onDetach(parent.getNode());
        this.guiControl = null;
    }

    protected void onAttach( Node node ) {
    }

    protected void onDetach( Node node ) {
    }

    public GuiControl getGuiControl() {
        return guiControl;
    }

    protected Node getNode() {
        return guiControl == null ? null : guiControl.getNode();
    }

    /** Asks the owning element to lay itself out again. */
    protected void invalidate() {
        if( guiControl != null ) {
            guiControl.invalidate();
        }
    }

    /** Returns a detached copy; subclasses clear their scene parts in resetClone(). */
    @Override
    public AbstractGuiComponent clone() {
        try {
            AbstractGuiComponent result = (AbstractGuiComponent)super.clone();
            result.guiControl = null;
            result.resetClone();
            return result;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException(e);
        }
    }

    protected void resetClone() {
    }
}
