package zenratia.character;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The body configs, read through a text lookup from the definition text
 *  INDEX_ID.  Each "[id]" section has the keys race (a race base id),
 *  skin and hair (colours as "#rrggbb").
 */
public class BodyConfigIndex {

    static Logger log = LoggerFactory.getLogger(BodyConfigIndex.class);

    public static final String INDEX_ID = "races/body-configs.txt";

    private final List<BodyConfig> configs = new ArrayList<>();

    protected BodyConfigIndex() {
    }

    public static BodyConfigIndex create( Function<String, String> texts ) {
        BodyConfigIndex result = new BodyConfigIndex();
        String index = texts.apply(INDEX_ID);
        // A missing text only warns. parse treats null as no text, so the index ends up empty.
        if( index == null ) {
            log.warn("No body configs found:" + INDEX_ID);
        }
        // Sections come in text order, so getFirst finds the earliest section for a race. A
        // missing skin or hair key makes parseColor throw, and the whole index fails.
        for( Map.Entry<String, Map<String, String>> e : DefinitionText.parse(index).entrySet() ) {
            Map<String, String> def = e.getValue();
            result.configs.add(new BodyConfig(e.getKey(), def.get("race"),
                                              parseColor(def.get("skin")), parseColor(def.get("hair"))));
        }
        return result;
    }

    /**
     *  Returns the first config for the race base id, or null if it has none.
     */
    public BodyConfig getFirst( String raceType ) {
        for( BodyConfig config : configs ) {
            if( config.getRaceType() != null && config.getRaceType().equals(raceType) ) {
                return config;
            }
        }
        return null;
    }

    /**
     *  Parses "#rrggbb" (the '#' is optional) into an opaque colour.
     */
    static ColorRGBA parseColor( String hex ) {
        if( hex == null ) {
            throw new IllegalArgumentException("Missing colour");
        }
        // Base 16 with the '#' dropped: "#ff8000" gives 0xff8000, so red 1, green 128/255 ≈ 0.5,
        // blue 0. A bad digit throws NumberFormatException.
        int rgb = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        return new ColorRGBA(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1);
    }
}
