package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

/**
 *  A kind of cloth, by name and variation ("linen", "natural"), with its diffuse and specular
 *  textures.  Unset textures default to white diffuse and no shine.
 */
public class FabricType {

    private final String name;
    private final String variation;
    /**
     * The defaults are plain colours, so initialize() has nothing to load for them.
     */
    private FabricTexture diffuse = new FabricTexture(ColorRGBA.White);
    private FabricTexture specular = new FabricTexture(ColorRGBA.Black);

    public FabricType( String name, String variation ) {
        this.name = name;
        this.variation = variation;
    }

    /**
     * Returns this so calls chain, as FabricConfig does.
     */
    public FabricType diffuse( FabricTexture diffuse ) {
        this.diffuse = diffuse;
        return this;
    }

    public FabricType specular( FabricTexture specular ) {
        this.specular = specular;
        return this;
    }

    /**
     * Must run before sampling; until then, image textures return only their tint.
     */
    public void initialize( AssetManager assets ) {
        diffuse.initialize(assets);
        specular.initialize(assets);
    }

    public String getName() {
        return name;
    }

    public String getVariation() {
        return variation;
    }

    public FabricTexture getDiffuse() {
        return diffuse;
    }

    public FabricTexture getSpecular() {
        return specular;
    }

    @Override
    public String toString() {
        return "FabricType[" + name + ", " + variation + "]";
    }
}
