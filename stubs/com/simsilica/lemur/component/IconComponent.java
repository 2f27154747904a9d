// Stand-in for the GUI toolkit's IconComponent: an image drawn beside or behind an element's text.
package com.simsilica.lemur.component;

import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;

import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiMaterial;

/**
 *  An image at its own size (or the icon size set).  Left or right aligned it
 *  takes that much width from the text; centred it sits over the middle.
 */
public class IconComponent extends AbstractGuiComponent implements ColoredComponent {

    private final String imagePath;
    private Texture texture;
    private Vector2f iconSize;
    private float iconScale = 1;
    private HAlignment hAlign = HAlignment.Left;
    private VAlignment vAlign = VAlignment.Center;
    private ColorRGBA color = ColorRGBA.White.clone();
    private float alphaDiscard;
    private float alpha = 1;
    /**
     * Nothing in this stub sets the margin or the colour, so the icon always has zero margin and
     * is drawn white apart from alpha. Lemur's IconComponent offers setMargin and setColor.
     */
    private final Vector2f margin = new Vector2f();
    private Geometry geom;
    private GuiMaterial material;

    public IconComponent( String imagePath ) {
        this.imagePath = imagePath;
    }

    private Texture getTexture() {
        if( texture == null ) {
            // The image is loaded on first use here, so a bad path fails at the first size query
            // or attach. Lemur's IconComponent loads it in the constructor.
            texture = GuiGlobals.getInstance().loadTexture(imagePath, false, false);
        }
        return texture;
    }

    public void setIconSize( Vector2f size ) {
        this.iconSize = size == null ? null : size.clone();
        invalidate();
    }

    public Vector2f getIconSize() {
        if( iconSize != null ) {
            return iconSize;
        }
        Image img = getTexture().getImage();
        return new Vector2f(img.getWidth() * iconScale, img.getHeight() * iconScale);
    }

    public void setHAlignment( HAlignment a ) {
        this.hAlign = a;
        invalidate();
    }

    public void setVAlignment( VAlignment a ) {
        this.vAlign = a;
        invalidate();
    }

    @Override
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        refreshColor();
    }

    /** Pixels with less alpha than this are not drawn. */
    public void setAlphaDiscard( float threshold ) {
        this.alphaDiscard = threshold;
        if( material != null ) {
            material.getMaterial().setFloat("AlphaDiscardThreshold", threshold);
        }
    }

    private void refreshColor() {
        if( material != null ) {
            ColorRGBA c = color.clone();
            c.a *= alpha;
            material.setColor(c);
        }
    }

    @Override
    protected void onAttach( Node node ) {
        if( geom == null ) {
            geom = new Geometry("icon:" + imagePath, new Quad(1, 1));
            material = GuiGlobals.getInstance().createMaterial(getTexture(), false);
            material.getMaterial().getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            refreshColor();
            if( alphaDiscard > 0 ) {
                material.getMaterial().setFloat("AlphaDiscardThreshold", alphaDiscard);
            }
            geom.setMaterial(material.getMaterial());
        }
        node.attachChild(geom);
    }

    @Override
    protected void onDetach( Node node ) {
        if( geom != null ) {
            geom.removeFromParent();
        }
    }

    @Override
    protected void resetClone() {
        geom = null;
        material = null;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        Vector2f s = getIconSize();
        if( hAlign == HAlignment.Center ) {
            size.x = Math.max(size.x, s.x + margin.x * 2);
        } else {
            size.x += s.x + margin.x * 2;
        }
        size.y = Math.max(size.y, s.y + margin.y * 2);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        Vector2f s = getIconSize();
        float x;
        switch( hAlign ) {
            case Right: x = pos.x + size.x - margin.x - s.x; break;
            case Center: x = pos.x + (size.x - s.x) * 0.5f; break;
            default: x = pos.x + margin.x; break;
        }
        float top;
        switch( vAlign ) {
            case Top: top = pos.y - margin.y; break;
            case Bottom: top = pos.y - size.y + margin.y + s.y; break;
            default: top = pos.y - (size.y - s.y) * 0.5f; break;
        }
        if( geom != null ) {
            geom.setLocalScale(s.x, s.y, 1);
            geom.setLocalTranslation(x, top - s.y, pos.z + 0.002f);
        }
        if( hAlign == HAlignment.Left ) {
            pos.x += s.x + margin.x * 2;
            size.x = Math.max(0, size.x - s.x - margin.x * 2);
        } else if( hAlign == HAlignment.Right ) {
            size.x = Math.max(0, size.x - s.x - margin.x * 2);
        }
    }
}
