// Stand-in for the GUI toolkit's QuadBackgroundComponent: a flat coloured or textured rectangle behind an element.
package com.simsilica.lemur.component;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;

import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiMaterial;

/**
 *  Fills the element's area with a quad.  The colour given is used as is (not
 *  copied), so changing that ColorRGBA later recolours the quad.
 */
public class QuadBackgroundComponent extends AbstractGuiComponent implements ColoredComponent {

    private ColorRGBA color;
    private Texture texture;
    private float alpha = 1;
    private Geometry geom;
    private GuiMaterial material;

    public QuadBackgroundComponent( ColorRGBA color ) {
        this.color = color;
    }

    public QuadBackgroundComponent( Texture texture ) {
        this.color = ColorRGBA.White.clone();
        this.texture = texture;
    }

    public void setColor( ColorRGBA color ) {
        this.color = color;
        refreshMaterial();
    }

    @Override
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        refreshMaterial();
    }

    private void refreshMaterial() {
        if( material == null ) {
            return;
        }
        if( alpha == 1 ) {
            material.setColor(color);
        } else {
            ColorRGBA c = color.clone();
            c.a *= alpha;
            material.setColor(c);
        }
    }

    @Override
    protected void onAttach( Node node ) {
        if( geom == null ) {
            geom = new Geometry("background", new Quad(1, 1));
            material = GuiGlobals.getInstance().createMaterial(false);
            if( texture != null ) {
                material.setTexture(texture);
            }
            refreshMaterial();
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

    /**
     * Nothing is added to the preferred size here because this stub has no margin. Lemur's
     * QuadBackgroundComponent adds twice its margin on each axis.
     */
    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        if( geom == null ) {
            return;
        }
        geom.setLocalScale(Math.max(size.x, 0.0001f), Math.max(size.y, 0.0001f), 1);
        geom.setLocalTranslation(pos.x, pos.y - size.y, pos.z);
        pos.z += 0.01f;
    }
}
