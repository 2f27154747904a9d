package zenratia.character;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The race definitions, read through a text lookup (the server's texts)
 *  from the definition text INDEX_ID.  Each "[baseId]" section has the keys
 *  name, subtype, fullName, image, and the text ids description,
 *  subtypeDescription and summary.
 */
public class RaceTypeIndex {

    static Logger log = LoggerFactory.getLogger(RaceTypeIndex.class);

    public static final String INDEX_ID = "races/races.txt";

    private final Map<String, RaceType> races = new LinkedHashMap<>();

    protected RaceTypeIndex() {
    }

    /**
     *  Reads the race definitions through the text lookup.  When loadTexts is
     *  true the description, subtype description and summary texts are looked
     *  up as well; otherwise they stay null (enough for names).
     */
    public static RaceTypeIndex create( Function<String, String> texts, boolean loadTexts ) {
        RaceTypeIndex result = new RaceTypeIndex();
        String index = texts.apply(INDEX_ID);
        // A missing index only warns; parsing null gives no races.
        if( index == null ) {
            log.warn("No race definitions found:" + INDEX_ID);
        }
        for( Map.Entry<String, Map<String, String>> e : DefinitionText.parse(index).entrySet() ) {
            Map<String, String> def = e.getValue();
            // name falls back to the section id. fullName falls back to "subtype name", e.g.
            // "Plains Human", or just name when there is no subtype.
            String name = def.getOrDefault("name", e.getKey());
            String subtype = def.get("subtype");
            String fullName = def.getOrDefault("fullName", subtype == null ? name : subtype + " " + name);
            RaceType race = new RaceType(e.getKey(), name, subtype, fullName, def.get("image"),
                                         loadTexts ? lookup(texts, def.get("description")) : null,
                                         loadTexts ? lookup(texts, def.get("subtypeDescription")) : null,
                                         loadTexts ? lookup(texts, def.get("summary")) : null);
            // DefinitionText already merged repeated ids, so each base id maps to exactly one
            // race.
            result.races.put(race.getBaseId(), race);
        }
        return result;
    }

    /**
     * An absent or empty id gives null without a lookup. A text the lookup lacks is logged and
     * also gives null.
     */
    private static String lookup( Function<String, String> texts, String id ) {
        if( id == null || id.isEmpty() ) {
            return null;
        }
        String text = texts.apply(id);
        if( text == null ) {
            log.warn("Missing race text:" + id);
        }
        return text;
    }

    /**
     *  All races in definition order; a race name repeats once per subtype.
     */
    public List<RaceType> getRaces() {
        // A fresh read-only list each call.
        return Collections.unmodifiableList(new ArrayList<>(races.values()));
    }

    /**
     *  Returns the race with the specified base id or null if there is none.
     */
    public RaceType getRace( String baseId ) {
        return baseId == null ? null : races.get(baseId);
    }
}
