/*
 * Repaints the SkinGrid materials of a character model with clothing textures. setSpatial collects
 * the materials to change. setShapeName picks out the color and fabric add-ons, then builds the
 * base fabric and the cell array to paint. apply paints the cells over the base and installs the
 * resulting textures. Setters only mark work as pending through needsApply, and apply expects
 * setShapeName to have run first, since it paints from cells and clearBase.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClothingDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(ClothingDecorator.class);

    private AssetManager assets;
    private Function<CellArrayId, CellArray> cellStorage;
    private Spatial spatial;
    /**
     * Materials found on the current spatial; this list is rebuilt whenever a different spatial is
     * set.
     */
    private List<Material> affectedMaterials = new ArrayList<>();
    private ShapeName name;
    private String modelPath;
    private ShapeName colorName;
    private FabricType clearBase;
    private ShapeName fabName;
    private CellArray cells;

    /**
     * Volatile so that a write made by a setter on one thread is seen by a later apply call on
     * another.
     */
    private volatile boolean needsApply;

    public ClothingDecorator( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        this.assets = assets;
        this.cellStorage = cellStorage;
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        // Compared by identity: setting the same spatial again skips the traversal and leaves the
        // pending state unchanged.
        if( this.spatial == spatial ) {
            return;
        }
        this.spatial = spatial;
        affectedMaterials.clear();
        // Visits every geometry below the spatial, so the spatial must not be null; only materials
        // named SkinGrid are kept.
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                Material mat = geom.getMaterial();
                log.info("geom:" + geom + "  material:" + mat);

                mat.getMaterialDef().getAssetName();
                String matName = mat.getName();

                // Technically, we should check for Lighting, etc... but to
                // be safe, let's look for just SkinGrid
                if( !"SkinGrid".equals(matName) ) {
                    return;
                }

                affectedMaterials.add(mat);
            }
        });

        this.needsApply = true;
    }

    @Override
    public void setShapeName( ShapeName sn ) {
        if( Objects.equals(this.name, sn) ) {
            return;
        }

        this.name = sn;

        // Lets find the base path
        String modelPath = name.getName();
        // Strips the last path segment, so a name like chars/base/body.j3o gives chars/base; a
        // name without a slash is used whole.
        int split = modelPath.lastIndexOf("/");
        if( split >= 0 ) {
            modelPath = modelPath.substring(0, split);
        }

        // Skin color and fabric come from the shape itself or from its add-ons; either may be
        // absent and then arrives as null.
        setColorName(find("sc", sn), modelPath);
        setFabName(find("fab", sn));
    }

    protected void setColorName( ShapeName name, String modelPath ) {
        if( Objects.equals(this.colorName, name) && Objects.equals(this.modelPath, modelPath) ) {
            return;
        }
        this.colorName = name;

        log.info("************ shape path:" + modelPath);
        if( colorName != null ) {
            // The color name is read as hex and forced opaque: 8040c0 parses to 0x008040c0, and
            // the OR gives 0xff8040c0.
            int colorArgb = (int)Long.parseUnsignedLong(name.getName(),16);
            colorArgb |= 0xff000000;

            // Need to add opaque
            ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);
            log.info("Skin color:" + color);

            // The base skin texture is tinted by the color when one is given, and otherwise loaded
            // untinted; both cases get the same dim specular.
            clearBase = new FabricType("clear", "clear")
                            .diffuse(new FabricTexture(modelPath + "/BaseSkin.png", color))
                            .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        } else {
            clearBase = new FabricType("clear", "clear")
                            .diffuse(new FabricTexture(modelPath + "/BaseSkin.png"))
                            .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        }
        clearBase.initialize(assets);

        this.needsApply = true;
    }

    protected void setFabName( ShapeName fabName ) {
        // A repeat of the same fabric is skipped only once cells exist, so the first call always
        // loads or creates them, even for a null name.
        if( cells != null && Objects.equals(this.fabName, fabName) ) {
            return;
        }
        this.fabName = fabName;

        if( fabName != null ) {
            CellArrayId id = CellArrayId.fromString(fabName.getName());
            log.info("loading clothing cell array:" + id);
            // The fabric name is parsed as a cell array id and resolved through the storage
            // function supplied at construction.
            this.cells = cellStorage.apply(id);
        } else {
            log.info("creating naked cells");
            // With no fabric add-on, a new CellArray(32) is used instead of a stored one.
            this.cells = new CellArray(32);
        }

        this.needsApply = true;
    }

    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }

        log.info("apply() skinColor:" + colorName + " fab:" + fabName);

        // A new painter on each apply renders the cells over clearBase into diffuse, normal and
        // specular textures, which every collected material then shares.
        ClothingPainter painter = new ClothingPainter();
        painter.repaint(cells, clearBase);

        for( Material mat : affectedMaterials ) {
            log.info("Applying clothing to:" + mat);
            mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
            mat.setTexture("NormalMap", painter.getNormalTexture());
            mat.setTexture("SpecularMap", painter.getSpecularTexture());

            // Material colors are set to white so that the painted textures show without being
            // tinted.
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White);
            mat.setColor("Specular", ColorRGBA.White);
            mat.setFloat("Shininess", 512f);

        }

        // Cleared only after all materials are updated; returning true tells callers that
        // something changed.
        needsApply = false;
        return true;
    }

    /**
     * Returns the shape if its own type matches, otherwise the first add-on of that type,
     * otherwise null.
     */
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
