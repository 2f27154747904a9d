/*
 * Reads a text asset of swatch shapes, builds one SwatchShape per "shape" block and replaces the
 * contents of SwatchShapeIndex with them, so each shape's index is its position in the file.
 * readLines first drops blank and '#' lines. loadAssets then groups the remaining lines, closing a
 * block at the next "shape " line or at the end of input.
 */
package zenratia.fabric;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads the swatch shapes from the asset Fabrics/swatch-shapes.txt into SwatchShapeIndex:
 *  a "shape name" line followed by the mask rows, top first, 'X' marking cloth.
 */
public class ShapeConfig {

    static Logger log = LoggerFactory.getLogger(ShapeConfig.class);

    public static final String ASSET = "Fabrics/swatch-shapes.txt";

    public static void loadAssets( AssetManager assets ) {
        List<SwatchShape> shapes = new ArrayList<>();
        String name = null;
        List<String> rows = new ArrayList<>();
        for( String line : readLines(assets, ASSET) ) {
            // Lines are already trimmed, so a bare "shape" with no name does not match and is kept
            // as a mask row.
            if( line.startsWith("shape ") ) {
                if( name != null ) {
                    shapes.add(new SwatchShape(name, rows.toArray(new String[0])));
                }
                name = line.substring(6).trim();
                // Rows seen before the first shape line are discarded here. A block with a row of
                // the wrong width makes the SwatchShape constructor throw, which aborts the whole
                // load.
                rows.clear();
            } else {
                rows.add(line);
            }
        }
        if( name != null ) {
            shapes.add(new SwatchShape(name, rows.toArray(new String[0])));
        }
        // The reset comes only after every block has parsed, so a failing asset leaves the
        // previous shapes in place. For example, blocks "square" then "dot" become indices 0 and
        // 1.
        SwatchShapeIndex.reset();
        for( SwatchShape shape : shapes ) {
            SwatchShapeIndex.add(shape);
        }
        log.info("Loaded " + shapes.size() + " swatch shapes");
    }

    /**
     *  Returns the trimmed lines of a text asset, without blank lines and '#' comments.
     */
    static List<String> readLines( AssetManager assets, String asset ) {
        AssetInfo info = assets.locateAsset(new AssetKey<>(asset));
        if( info == null ) {
            throw new IllegalStateException("Asset not found:" + asset);
        }
        List<String> result = new ArrayList<>();
        try( BufferedReader in = new BufferedReader(new InputStreamReader(info.openStream(), StandardCharsets.UTF_8)) ) {
            String line;
            while( (line = in.readLine()) != null ) {
                line = line.trim();
                if( !line.isEmpty() && !line.startsWith("#") ) {
                    result.add(line);
                }
            }
        } catch( IOException e ) {
            throw new IllegalStateException("Error reading:" + asset, e);
        }
        return result;
    }
}
