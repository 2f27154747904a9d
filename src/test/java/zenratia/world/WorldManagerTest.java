package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.GameConstants;
import zenratia.world.es.WorldSeed;

public class WorldManagerTest {

    @TempDir
    Path temp;

    private WorldInfo createWorld( WorldLibrary library, String name, String player ) {
        WorldInfo info = library.createWorldInfo(name, "Islands", 42);
        WorldManager world = WorldManager.createWorld(info);
        EntityId id = world.getEntityData().createEntity();
        world.getEntityData().setComponents(id, new Name(player));
        world.getEntityData().getStrings().getStringId("human", true);
        world.close();
        return info;
    }

    @Test
    public void createdWorldIsListedAndReopensWithItsEntities() throws IOException {
        WorldLibrary library = new WorldLibrary(temp.toFile());
        WorldInfo created = createWorld(library, "My World", "me@box");

        library.refreshList();
        assertEquals(1, library.getWorlds().size());
        WorldInfo listed = library.getWorlds().get(0);
        assertEquals("My World", listed.getName());
        assertEquals("Islands", listed.getFractalName());
        assertEquals(42, listed.getSeed());
        assertEquals(created.getSpawnPoint(), listed.getSpawnPoint());
        assertNotNull(listed.getPreview());

        WorldManager world = WorldManager.loadWorld(library.loadWorldInfo(listed.getDirectory()));
        EntityId id = world.findNamedEntity("me@box");
        assertNotNull(id);
        assertEquals("me@box", world.getName(id));
        assertNull(world.findNamedEntity("someone@else"));
        assertEquals(42, world.getEntityData().getComponent(world.getWorldEntity(), WorldSeed.class).getSeed());
        assertEquals(0, world.getEntityData().getStrings().getStringId("human", false));
        // New entities do not reuse the stored ids
        assertTrue(world.getEntityData().createEntity().getId() > id.getId());
        world.close();
    }

    @Test
    public void worldsWithTheSameNameGetTheirOwnFolders() {
        WorldLibrary library = new WorldLibrary(temp.toFile());
        WorldInfo a = createWorld(library, "Twin", "a");
        WorldInfo b = createWorld(library, "Twin", "b");
        assertNotEquals(a.getDirectory(), b.getDirectory());
        library.refreshList();
        assertEquals(2, library.getWorlds().size());
    }

    @Test
    public void incompatibleDbVersionIsToldApart() throws IOException {
        WorldLibrary library = new WorldLibrary(temp.toFile());
        WorldInfo current = createWorld(library, "Current", "a");
        WorldInfo old = createWorld(library, "Old", "b");

        File file = new File(old.getDirectory(), WorldInfo.INFO_FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        text = text.replaceAll("(?m)^dbVersions=.*$", "dbVersions=entities\\\\:0");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));

        assertTrue(Objects.equals(GameConstants.WORLD_DB_VERSIONS,
                                  library.loadWorldInfo(current.getDirectory()).getWorldDbVersions()));
        WorldInfo reloaded = library.loadWorldInfo(old.getDirectory());
        assertEquals("entities:0", reloaded.getWorldDbVersions());
        assertFalse(Objects.equals(GameConstants.WORLD_DB_VERSIONS, reloaded.getWorldDbVersions()));
    }
}
