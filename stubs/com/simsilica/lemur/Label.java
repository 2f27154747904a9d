// Stand-in for the GUI toolkit's Label: an element showing a text and an optional icon.
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import com.simsilica.lemur.component.TextComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.style.ElementId;

/**
 *  A text (a BitmapText with colour, font size, alignment, wrapping and shadow)
 *  with an optional icon before it.
 */
public class Label extends Panel {

    public static final String ELEMENT_ID = "label";

    private final TextComponent text;

    public Label( String s ) {
        this(s, true, new ElementId(ELEMENT_ID), null);
    }

    public Label( String s, String style ) {
        this(s, true, new ElementId(ELEMENT_ID), style);
    }

    public Label( String s, ElementId elementId ) {
        this(s, true, elementId, null);
    }

    public Label( String s, ElementId elementId, String style ) {
        this(s, true, elementId, style);
    }

    protected Label( String s, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        this.text = new TextComponent(s);
        getGuiControl().setComponent(LAYER_TEXT, text);
        if( applyStyles ) {
            applyStyles();
        }
    }

    public void setText( String s ) {
        text.setText(s);
    }

    public String getText() {
        return text.getText();
    }

    public void setIcon( GuiComponent icon ) {
        getGuiControl().setComponent(LAYER_ICON, icon);
        applyAlpha(icon);
    }

    public void setFontSize( float size ) {
        text.setFontSize(size);
    }

    public void setColor( ColorRGBA color ) {
        text.setColor(color);
    }

    public ColorRGBA getColor() {
        return text.getColor();
    }

    public void setShadowColor( ColorRGBA color ) {
        text.setShadowColor(color);
    }

    public void setShadowOffset( Vector3f offset ) {
        text.setShadowOffset(offset);
    }

    public void setTextHAlignment( HAlignment a ) {
        text.setHAlignment(a);
    }

    public void setTextVAlignment( VAlignment a ) {
        text.setVAlignment(a);
    }

    /** Wraps the text at words to stay within this width (0 = no wrapping). */
    public void setMaxWidth( float width ) {
        text.setMaxWidth(width);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getText() + "]";
    }
}
