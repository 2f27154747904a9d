/*
 * Builds the default decorator stack: one clothing decorator plus two color decorators, grouped
 * into a composite so that callers drive them as one.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterDecorators {

    static Logger log = LoggerFactory.getLogger(CharacterDecorators.class);


    public static CompositeDecorator standardDecorators( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {

        ClothingDecorator clothing = new ClothingDecorator(assets, cellStorage);

        // The clothing decorator also reads the "sc" add-on to tint its base skin texture, while
        // this decorator colors the materials named Skin.
        ColorDecorator skin = new ColorDecorator("sc", "Skin");
        ColorDecorator hair = new ColorDecorator( "hc", "Hair");
        return new CompositeDecorator( clothing, skin, hair );
    }


}
