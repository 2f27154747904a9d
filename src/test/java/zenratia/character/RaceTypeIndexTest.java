/*
 * Checks RaceTypeIndex against race texts served from test resources by TEXTS. The tests cover the
 * order of the races, lookup by base id, whether the boolean given to create loads descriptions,
 * and an index built from a source that finds nothing.
 */
package zenratia.character;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class RaceTypeIndexTest {

    /**
     *  Serves texts from resources by id, as the server does.
     */
    static final Function<String, String> TEXTS = id -> {
        // Ids are looked up from the classpath root. A missing resource gives null rather than an
        // exception, the same answer the source in missingIndexGivesNoRaces gives for every id.
        try( InputStream in = RaceTypeIndexTest.class.getResourceAsStream("/" + id) ) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException(e);
        }
    };

    @Test
    public void racesKeepDefinitionOrderAndLookUpByBaseId() {
        RaceTypeIndex index = RaceTypeIndex.create(TEXTS, true);
        List<String> ids = new ArrayList<>();
        index.getRaces().forEach(r -> ids.add(r.getBaseId()));
        assertEquals(List.of("human-plains", "human-highland", "elf-wood"), ids);

        RaceType elf = index.getRace("elf-wood");
        assertEquals("Elf", elf.getName());
        assertEquals("Wood", elf.getSubtype());
        assertEquals("Wood Elf", elf.getFullName());
        // An unknown base id gives null instead of throwing.
        assertNull(index.getRace("dwarf"));
    }

    @Test
    public void textsAreLoadedOnlyWhenAsked() {
        RaceType loaded = RaceTypeIndex.create(TEXTS, true).getRace("human-plains");
        assertTrue(loaded.getDescription().startsWith("# Humans"));
        // The summary comes back with its placeholder still unexpanded.
        assertTrue(loaded.getSummary().contains("${raceType.subtype}"));
        RaceType names = RaceTypeIndex.create(TEXTS, false).getRace("human-plains");
        // With false no description is loaded, yet the names are still filled in, so the full name
        // is still built.
        assertNull(names.getDescription());
        assertEquals("Plains Human", names.getFullName());
    }

    @Test
    public void missingIndexGivesNoRaces() {
        assertFalse(RaceTypeIndex.create(id -> null, true).getRaces().iterator().hasNext());
    }
}
