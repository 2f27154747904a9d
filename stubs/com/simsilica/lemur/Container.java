// Stand-in for the GUI toolkit's Container: a Panel that lays out child elements.
package com.simsilica.lemur;

import com.jme3.scene.Node;

import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiLayout;
import com.simsilica.lemur.style.ElementId;

/**
 *  Holds child elements arranged by its layout (by default a SpringGridLayout
 *  with rows down the Y axis and columns along X).
 */
public class Container extends Panel {

    public static final String ELEMENT_ID = "container";

    public Container() {
        this(new SpringGridLayout(Axis.Y, Axis.X), true, new ElementId(ELEMENT_ID), null);
    }

    public Container( String style ) {
        this(new SpringGridLayout(Axis.Y, Axis.X), true, new ElementId(ELEMENT_ID), style);
    }

    public Container( ElementId elementId ) {
        this(new SpringGridLayout(Axis.Y, Axis.X), true, elementId, null);
    }

    public Container( ElementId elementId, String style ) {
        this(new SpringGridLayout(Axis.Y, Axis.X), true, elementId, style);
    }

    public Container( GuiLayout layout ) {
        this(layout, true, new ElementId(ELEMENT_ID), null);
    }

    public Container( GuiLayout layout, ElementId elementId ) {
        this(layout, true, elementId, null);
    }

    public Container( GuiLayout layout, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        setLayout(layout);
        if( applyStyles ) {
            applyStyles();
        }
    }

    public void setLayout( GuiLayout layout ) {
        getGuiControl().setLayout(layout);
    }

    @SuppressWarnings("unchecked")
    public <T extends GuiLayout> T getLayout() {
        return (T)getGuiControl().getLayout();
    }

    /**
     *  Adds a child with the layout's constraints (for the grid: none for a new row,
     *  a column index for the last row, or row and column; for BorderLayout a Position).
     */
    public <T extends Node> T addChild( T child, Object... constraints ) {
        return getLayout().addChild(child, constraints);
    }

    public void removeChild( Node child ) {
        getLayout().removeChild(child);
    }

    public void clearChildren() {
        getLayout().clearChildren();
    }
}
