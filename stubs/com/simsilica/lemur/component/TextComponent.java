// Stand-in for the GUI toolkit's text component: a BitmapText with colour, size, alignment, wrapping and shadow.
package com.simsilica.lemur.component;

import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.font.LineWrapMode;
import com.jme3.font.Rectangle;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.AbstractGuiComponent;

/**
 *  Draws a text in the space it is given.  With a max width the text wraps at
 *  words; with a shadow colour a copy is drawn offset behind it.
 */
public class TextComponent extends AbstractGuiComponent implements ColoredComponent {

    private String text;
    private BitmapFont font;
    private float fontSize;
    private ColorRGBA color = ColorRGBA.White.clone();
    private ColorRGBA shadowColor;
    private final Vector3f shadowOffset = new Vector3f(1, -1, -0.001f);
    private HAlignment hAlign = HAlignment.Left;
    private VAlignment vAlign = VAlignment.Top;
    private float maxWidth;
    private float alpha = 1;
    private BitmapText bitmap;
    private BitmapText shadow;
    private Vector3f lastPos;
    private Vector3f lastSize;

    public TextComponent( String text ) {
        this.text = text == null ? "" : text;
    }

    public void setText( String text ) {
        text = text == null ? "" : text;
        if( text.equals(this.text) ) {
            return;
        }
        this.text = text;
        refresh();
    }

    public String getText() {
        return text;
    }

    /**
     * The font always comes from GuiGlobals' default here. Lemur's TextComponent is given its font
     * in the constructor and can change it with setFont.
     */
    public BitmapFont getFont() {
        if( font == null ) {
            font = GuiGlobals.getInstance().getDefaultFont();
        }
        return font;
    }

    public float getFontSize() {
        return fontSize > 0 ? fontSize : getFont().getCharSet().getRenderedSize();
    }

    public void setFontSize( float size ) {
        this.fontSize = size;
        refresh();
    }

    public void setColor( ColorRGBA color ) {
        this.color = color;
        refreshColors();
    }

    public ColorRGBA getColor() {
        return color;
    }

    public void setShadowColor( ColorRGBA color ) {
        this.shadowColor = color;
        rebuild();
    }

    private void rebuild() {
        if( bitmap != null ) {
            Node node = getNode();
            onDetach(node);
            bitmap = null;
            shadow = null;
            if( node != null ) {
                onAttach(node);
            }
        }
        invalidate();
    }

    public void setShadowOffset( Vector3f offset ) {
        shadowOffset.set(offset);
        invalidate();
    }

    public void setHAlignment( HAlignment a ) {
        this.hAlign = a;
        invalidate();
    }

    public void setVAlignment( VAlignment a ) {
        this.vAlign = a;
        invalidate();
    }

    public void setMaxWidth( float w ) {
        this.maxWidth = w;
        invalidate();
    }

    @Override
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        refreshColors();
    }

    private ColorRGBA faded( ColorRGBA c ) {
        ColorRGBA r = c.clone();
        r.a *= alpha;
        return r;
    }

    private void refreshColors() {
        if( bitmap != null ) {
            bitmap.setColor(faded(color));
        }
        if( shadow != null ) {
            shadow.setColor(faded(shadowColor));
        }
    }

    private void refresh() {
        if( bitmap != null ) {
            bitmap.setSize(getFontSize());
            bitmap.setText(text);
            if( shadow != null ) {
                shadow.setSize(getFontSize());
                shadow.setText(text);
            }
            if( lastSize != null ) {
                // Until the next layout the new text keeps its line rather than wrapping in the old box
                reshape(lastPos.clone(), lastSize.clone());
            }
        }
        invalidate();
    }

    private BitmapText createText() {
        BitmapText bt = new BitmapText(getFont());
        bt.setSize(getFontSize());
        bt.setText(text);
        bt.setLineWrapMode(LineWrapMode.Word);
        return bt;
    }

    @Override
    protected void onAttach( Node node ) {
        if( bitmap == null ) {
            bitmap = createText();
            if( shadowColor != null ) {
                shadow = createText();
            }
            refreshColors();
        }
        if( shadow != null ) {
            node.attachChild(shadow);
        }
        node.attachChild(bitmap);
    }

    @Override
    protected void onDetach( Node node ) {
        if( bitmap != null ) {
            bitmap.removeFromParent();
        }
        if( shadow != null ) {
            shadow.removeFromParent();
        }
    }

    @Override
    protected void resetClone() {
        bitmap = null;
        shadow = null;
    }

    /** The width and height the text needs, wrapped at the max width if one is set. */
    public Vector3f getTextSize() {
        BitmapText bt = bitmap != null ? bitmap : createText();
        float lineHeight = getFont().getCharSet().getLineHeight() * getFontSize()
                         / getFont().getCharSet().getRenderedSize();
        if( text.isEmpty() ) {
            return new Vector3f(0, lineHeight, 0);
        }
        bt.setBox(null);
        float w = bt.getLineWidth();
        float h = Math.max(lineHeight, bt.getHeight());
        if( maxWidth > 0 && w > maxWidth ) {
            bt.setBox(new Rectangle(0, 0, maxWidth, 0));
            w = maxWidth;
            h = Math.max(lineHeight, bt.getHeight());
        }
        return new Vector3f(w, h, 0);
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        Vector3f t = getTextSize();
        size.x = Math.max(size.x, t.x + (shadow != null ? Math.abs(shadowOffset.x) : 0));
        size.y = Math.max(size.y, t.y + (shadow != null ? Math.abs(shadowOffset.y) : 0));
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        if( bitmap == null ) {
            return;
        }
        lastPos = pos.clone();
        lastSize = size.clone();
        place(bitmap, pos.x, pos.y, pos.z + 0.001f, size);
        if( shadow != null ) {
            place(shadow, pos.x + shadowOffset.x, pos.y + shadowOffset.y, pos.z, size);
        }
    }

    private void place( BitmapText bt, float x, float y, float z, Vector3f size ) {
        float w = size.x;
        if( maxWidth <= 0 ) {
            // Only a max width wraps: a text squeezed narrower keeps its line
            bt.setBox(null);
            w = Math.max(w, bt.getLineWidth());
        }
        bt.setBox(new Rectangle(0, 0, Math.max(w, 1), Math.max(size.y, 1)));
        switch( hAlign ) {
            case Right: bt.setAlignment(BitmapFont.Align.Right); break;
            case Center: bt.setAlignment(BitmapFont.Align.Center); break;
            default: bt.setAlignment(BitmapFont.Align.Left); break;
        }
        switch( vAlign ) {
            case Bottom: bt.setVerticalAlignment(BitmapFont.VAlign.Bottom); break;
            case Center: bt.setVerticalAlignment(BitmapFont.VAlign.Center); break;
            default: bt.setVerticalAlignment(BitmapFont.VAlign.Top); break;
        }
        bt.setLocalTranslation(x, y, z);
    }
}
