// Stand-in for the GUI toolkit's Panel: the base GUI element, a Node with a GuiControl of components.
package com.simsilica.lemur;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import com.simsilica.lemur.component.InsetsComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.style.ElementId;

/**
 *  A rectangle of GUI with a background, border and insets.  Its local
 *  translation is its top-left corner; it extends right (+x) and down (-y).
 *  Style attributes for its element id are applied when it is built.
 */
public class Panel extends Node {

    public static final String ELEMENT_ID = "panel";

    public static final String LAYER_BACKGROUND = "background";
    public static final String LAYER_BORDER = "border";
    public static final String LAYER_INSETS = "insets";
    public static final String LAYER_ICON = "icon";
    public static final String LAYER_TEXT = "text";
    public static final String LAYER_LAYOUT = "layout";

    private final GuiControl control;
    private final ElementId elementId;
    private final String style;
    private float alpha = 1;

    public Panel() {
        this(true, new ElementId(ELEMENT_ID), null);
    }

    public Panel( ElementId elementId ) {
        this(true, elementId, null);
    }

    public Panel( ElementId elementId, String style ) {
        this(true, elementId, style);
    }

    /**
     *  Subclasses pass applyStyles=false to super and apply the styles themselves
     *  once their own parts exist.
     */
    protected Panel( boolean applyStyles, ElementId elementId, String style ) {
        super(elementId == null ? ELEMENT_ID : elementId.getId());
        this.elementId = elementId == null ? new ElementId(ELEMENT_ID) : elementId;
        this.style = style;
        this.control = new GuiControl(LAYER_BACKGROUND, LAYER_BORDER, LAYER_INSETS, LAYER_ICON,
                                      LAYER_TEXT, LAYER_LAYOUT);
        addControl(control);
        if( applyStyles ) {
            applyStyles();
        }
    }

    /** Applies the style attributes selected by this element's id and style. */
    protected void applyStyles() {
        GuiGlobals globals = GuiGlobals.getInstance();
        // When GuiGlobals has not been initialized, this stub builds the element without styles.
        // Lemur's Panel reads the styles from GuiGlobals.getInstance() without a null check and so
        // fails there.
        if( globals != null ) {
            globals.getStyles().applyStyles(this, elementId, style);
        }
    }

    public ElementId getElementId() {
        return elementId;
    }

    protected GuiControl getGuiControl() {
        return control;
    }

    public void setBackground( GuiComponent c ) {
        control.setComponent(LAYER_BACKGROUND, c);
        applyAlpha(c);
    }

    public GuiComponent getBackground() {
        return control.getComponent(LAYER_BACKGROUND);
    }

    public void setBorder( GuiComponent c ) {
        control.setComponent(LAYER_BORDER, c);
        applyAlpha(c);
    }

    public void setInsets( Insets3f insets ) {
        setInsetsComponent(insets == null ? null : new InsetsComponent(insets));
    }

    public void setInsetsComponent( InsetsComponent c ) {
        control.setComponent(LAYER_INSETS, c);
    }

    /** Fixes the size this element asks for; null goes back to the computed size. */
    public void setPreferredSize( Vector3f size ) {
        control.setPreferredSize(size);
    }

    public Vector3f getPreferredSize() {
        return control.getPreferredSize();
    }

    /** The size last given by the layout (or the preferred size for a root element). */
    public Vector3f getSize() {
        return control.getSize();
    }

    /** Multiplies the alpha of the background, border and text. */
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        for( GuiComponent c : control.getComponents() ) {
            applyAlpha(c);
        }
    }

    protected void applyAlpha( GuiComponent c ) {
        if( c instanceof com.simsilica.lemur.component.ColoredComponent ) {
            ((com.simsilica.lemur.component.ColoredComponent)c).setAlpha(alpha);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + elementId.getId() + "]";
    }
}
