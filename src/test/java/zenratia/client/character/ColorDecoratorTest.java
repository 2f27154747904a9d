/*
 * Builds a small node tree whose geometries carry named materials and runs colour decorators over
 * it. The tests check which material parameters get set and when apply reports that it did any
 * work.
 */
package zenratia.client.character;

import com.jme3.material.Material;
import com.jme3.material.MaterialDef;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.jme3.shader.VarType;

import org.junit.jupiter.api.Test;

import zenratia.shape.ShapeName;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Skin and hair colours come from the shape's "sc"/"hc" hex add-ons and tint the materials
 * named "Skin" and "Hair".
 */
public class ColorDecoratorTest {

    /**
     * The definition has no asset manager and only Diffuse and Ambient vector params, both unset
     * (null) until a decorator sets them, so the test can read back exactly what was written.
     */
    private static Material material( String name ) {
        MaterialDef def = new MaterialDef(null, "Test");
        def.addMaterialParam(VarType.Vector4, "Diffuse", null);
        def.addMaterialParam(VarType.Vector4, "Ambient", null);
        Material mat = new Material(def);
        mat.setName(name);
        return mat;
    }

    private static Geometry geom( Material mat ) {
        // The geometry is named after its material; the decorators find their targets by material
        // name.
        Geometry g = new Geometry(mat.getName(), new Box(1, 1, 1));
        g.setMaterial(mat);
        return g;
    }

    @Test
    public void hexAddOnsColourMatchingMaterials() {
        Material skin = material("Skin");
        Material hair = material("Hair");
        Material other = material("Cloth");
        Node model = new Node("model");
        model.attachChild(geom(skin));
        model.attachChild(geom(hair));
        model.attachChild(geom(other));

        CompositeDecorator decorator = new CompositeDecorator(new ColorDecorator("sc", "Skin"),
                                                              new ColorDecorator("hc", "Hair"));
        decorator.setSpatial(model);
        // Two add-ons: c08060 tagged sc for skin and 402010 tagged hc for hair.
        decorator.setShapeName(ShapeName.parse("Models/human.gltf&c08060.sc&402010.hc"));

        assertTrue(decorator.apply());
        // The six hex digits are taken as opaque, so c08060 becomes ARGB 0xffc08060.
        assertEquals(new ColorRGBA().fromIntARGB(0xffc08060), skin.getParam("Diffuse").getValue());
        assertEquals(new ColorRGBA().fromIntARGB(0xffc08060), skin.getParam("Ambient").getValue());
        assertEquals(new ColorRGBA().fromIntARGB(0xff402010), hair.getParam("Diffuse").getValue());
        // Cloth matches neither decorator, so its Diffuse is never set.
        assertNull(other.getParam("Diffuse"));

        // Nothing changed since, so nothing to do.
        assertFalse(decorator.apply());
        // Setting an equal shape name again still counts as no change.
        decorator.setShapeName(ShapeName.parse("Models/human.gltf&c08060.sc&402010.hc"));
        assertFalse(decorator.apply());
    }

    @Test
    public void missingAddOnLeavesColourUnset() {
        Material skin = material("Skin");
        Node model = new Node("model");
        model.attachChild(geom(skin));

        ColorDecorator decorator = new ColorDecorator("sc", "Skin");
        decorator.setSpatial(model);
        // Only an hc add-on, so the sc decorator has no colour to apply and reports false.
        decorator.setShapeName(ShapeName.parse("Models/human.gltf&402010.hc"));

        assertFalse(decorator.apply());
        assertNull(skin.getParam("Diffuse"));
    }
}
