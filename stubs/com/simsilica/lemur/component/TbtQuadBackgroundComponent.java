// Stand-in for the GUI toolkit's TbtQuadBackgroundComponent: a nine-slice image background.
package com.simsilica.lemur.component;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.texture.Texture;

import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.geom.TbtQuad;

/**
 *  A background or border drawn from a nine-slice image; the margin is extra
 *  space kept between the frame and the content.
 */
public class TbtQuadBackgroundComponent extends AbstractGuiComponent implements ColoredComponent {

    private final Texture texture;
    private final float scale;
    private final int x1, y1, x2, y2;
    private final float zOffset;
    private final Vector2f margin = new Vector2f();
    /**
     * No setter changes this colour in the stub, so the frame is white apart from alpha. Lemur's
     * version has setColor.
     */
    private ColorRGBA color = ColorRGBA.White.clone();
    private float alpha = 1;
    private Geometry geom;
    private TbtQuad quad;
    private GuiMaterial material;

    public TbtQuadBackgroundComponent( Texture texture, float scale, int x1, int y1, int x2, int y2, float zOffset ) {
        this.texture = texture;
        this.scale = scale;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.zOffset = zOffset;
    }

    public static TbtQuadBackgroundComponent create( String texturePath, float scale,
                                                     int x1, int y1, int x2, int y2,
                                                     float zOffset, boolean generateMips ) {
        Texture t = GuiGlobals.getInstance().loadTexture(texturePath, false, generateMips);
        return new TbtQuadBackgroundComponent(t, scale, x1, y1, x2, y2, zOffset);
    }

    public void setMargin( float x, float y ) {
        margin.set(x, y);
        invalidate();
    }

    @Override
    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        refreshColor();
    }

    private void refreshColor() {
        if( material != null ) {
            ColorRGBA c = color.clone();
            c.a *= alpha;
            material.setColor(c);
        }
    }

    @Override
    public TbtQuadBackgroundComponent clone() {
        return (TbtQuadBackgroundComponent)super.clone();
    }

    @Override
    protected void resetClone() {
        geom = null;
        quad = null;
        material = null;
    }

    @Override
    protected void onAttach( Node node ) {
        if( geom == null ) {
            quad = new TbtQuad(1, 1, x1, y1, x2, y2, texture.getImage().getWidth(),
                               texture.getImage().getHeight(), scale);
            geom = new Geometry("tbt", quad);
            material = GuiGlobals.getInstance().createMaterial(texture, false);
            refreshColor();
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
    public void calculatePreferredSize( Vector3f size ) {
        size.x += margin.x * 2;
        size.y += margin.y * 2;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        if( geom != null ) {
            quad.updateSize(Math.max(size.x, 0.0001f), Math.max(size.y, 0.0001f));
            geom.setLocalTranslation(pos.x, pos.y - size.y, pos.z + zOffset * 0.01f);
        }
        // Here the inner components always move 0.01 forward, and zOffset only nudges the frame.
        // In Lemur's TbtQuadBackgroundComponent the frame stays at pos.z and the content moves
        // forward by zOffset.
        pos.z += 0.01f;
        pos.x += margin.x;
        pos.y -= margin.y;
        size.x = Math.max(0, size.x - margin.x * 2);
        size.y = Math.max(0, size.y - margin.y * 2);
    }
}
