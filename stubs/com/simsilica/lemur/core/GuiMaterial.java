// Stand-in for the GUI toolkit's GuiMaterial: a jME material with colour and texture setters.
package com.simsilica.lemur.core;

import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;

/**
 *  Wraps an Unshaded ("Color", "ColorMap") or Lighting ("Diffuse", "Ambient",
 *  "DiffuseMap") material with alpha blending on.
 */
public class GuiMaterial {

    private final Material material;
    private final boolean lit;
    private ColorRGBA color;

    public GuiMaterial( Material material, boolean lit ) {
        this.material = material;
        this.lit = lit;
        material.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
    }

    public Material getMaterial() {
        return material;
    }

    /** Uses the given colour instance, so later changes to it show. */
    public void setColor( ColorRGBA color ) {
        this.color = color;
        if( lit ) {
            material.setBoolean("UseMaterialColors", true);
            material.setColor("Diffuse", color);
            material.setColor("Ambient", color);
        } else {
            material.setColor("Color", color);
        }
    }

    public void setTexture( Texture texture ) {
        String name = lit ? "DiffuseMap" : "ColorMap";
        if( texture == null ) {
            material.clearParam(name);
        } else {
            material.setTexture(name, texture);
        }
    }
}
