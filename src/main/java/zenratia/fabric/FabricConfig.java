/*
 * Reads the fabric list asset line by line after clearing FabricTypeIndex, builds a FabricType
 * from each line's whitespace-separated fields, loads its textures and appends it to the index.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads the fabric types from the asset Fabrics/fabrics.txt into FabricTypeIndex, one per
 *  line: name, variation, diffuse, specular.  A texture is a color "rrggbb[aa]", an asset path, or
 *  "path@rrggbb" for a tinted asset.
 */
public class FabricConfig {

    static Logger log = LoggerFactory.getLogger(FabricConfig.class);

    public static final String ASSET = "Fabrics/fabrics.txt";

    public static void loadAssets( AssetManager assets ) {
        FabricTypeIndex.reset();
        for( String line : ShapeConfig.readLines(assets, ASSET) ) {
            String[] parts = line.split("\\s+");
            if( parts.length < 3 ) {
                throw new IllegalArgumentException("Bad fabric line:" + line);
            }
            FabricType type = new FabricType(parts[0], parts[1]).diffuse(parseTexture(parts[2]));
            if( parts.length > 3 ) {
                type.specular(parseTexture(parts[3]));
            }
            type.initialize(assets);
            FabricTypeIndex.add(type);
        }
        // One is subtracted for the empty slot 0 that reset leaves in the index.
        log.info("Loaded " + (FabricTypeIndex.getTypeCount() - 1) + " fabric types");
    }

    static FabricTexture parseTexture( String s ) {
        int split = s.indexOf('@');
        if( split >= 0 ) {
            return new FabricTexture(s.substring(0, split), parseColor(s.substring(split + 1)));
        }
        // Without '@', a '/' or '.' marks an asset path; otherwise the text is read as a hex
        // color.
        return s.contains("/") || s.contains(".") ? new FabricTexture(s) : new FabricTexture(parseColor(s));
    }

    static ColorRGBA parseColor( String s ) {
        // A six-digit color gets opaque alpha, so "ff8000" becomes ff8000ff; parseLong is needed
        // because eight hex digits can exceed int range, and the cast keeps the bit pattern for
        // fromIntRGBA, which reads red from the top byte.
        long rgba = Long.parseLong(s.length() == 6 ? s + "ff" : s, 16);
        return new ColorRGBA().fromIntRGBA((int)rgba);
    }
}
