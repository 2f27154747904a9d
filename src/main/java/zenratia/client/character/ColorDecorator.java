/*
 * Pushes one color, taken from a typed add-on of the character's shape name, into the Diffuse and
 * Ambient colors of every material with a given name. setSpatial gathers the matching materials,
 * setShapeName looks up the color and marks a change, and apply writes it. The needsApply flag
 * means repeated apply calls do nothing until a setter changes something.
 */
package zenratia.client.character;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sets the color for a given field, like skin tone or hair color.
 */
public class ColorDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(ColorDecorator.class);

    /**
     * Shape-name type to search for, such as the "sc" or "hc" passed by CharacterDecorators.
     */
    private String type;
    private String targetMaterial;

    private Spatial spatial;
    private List<Material> affectedMaterials = new ArrayList<>();
    private ShapeName colorName;
    private volatile boolean needsApply;


    public ColorDecorator( String type, String targetMaterial ) {
        this.type = type;
        this.targetMaterial = targetMaterial;
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        if( this.spatial == spatial ) {
            return;
        }
        this.spatial = spatial;
        affectedMaterials.clear();
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                Material mat = geom.getMaterial();
                log.info("geom:" + geom + "  material:" + mat);

                mat.getMaterialDef().getAssetName();
                String matName = mat.getName();

                // Only materials whose name equals targetMaterial exactly are collected.
                if( !targetMaterial.equals(matName) ) {
                    return;
                }

                affectedMaterials.add(mat);
            }
        });

        this.needsApply = true;
    }

    @Override
    public void setShapeName( ShapeName sn ) {
        // When no add-on has this type the lookup gives null, which replaces any earlier color and
        // marks a change.
        setColorName(find(type, sn));
    }

    protected void setColorName( ShapeName name ) {
        if( Objects.equals(this.colorName, name) ) {
            return;
        }
        this.colorName = name;

        needsApply = true;
    }

    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }

        // With no color, the flag stays set and false is returned, so the materials keep their
        // current color and a later color still gets applied.
        if( colorName == null ) {
            return false;
        }

        // Same hex parse as the clothing decorator: ffcc99 becomes 0xffffcc99 once the opaque
        // alpha is ORed in.
        int colorArgb = (int)Long.parseUnsignedLong(colorName.getName(), 16);
        colorArgb |= 0xff000000;

        // Need to add opaque
        ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);

        for( Material mat : affectedMaterials ) {
            mat.setColor("Diffuse", color);
            mat.setColor("Ambient", color);
        }

        needsApply = false;
        return true;
    }

    protected ShapeName find( String type, ShapeName name ) {
        if( type.equals(name.getType())) {
            return name;
        }

        for( ShapeName sub : name.getAddOns() ) {
            if( type.equals(sub.getType()) ) {
                return sub;
            }
        }
        return null;
    }

}
