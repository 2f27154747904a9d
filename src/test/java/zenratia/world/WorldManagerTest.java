/*
 * Checks that a world made through WorldLibrary and WorldManager is stored in the library folder
 * and reads back intact: its listed info, a named entity, the seed component, a string id and the
 * entity id counter. createWorld makes the world info, creates the world, adds one entity with a
 * Name, registers the string "human" and then closes the world. The tests only read the world back
 * after that close.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import java.io.*;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.world.es.WorldSeed;

public class WorldManagerTest {

    /**
     * JUnit gives each test a fresh temporary directory, so every library starts with no worlds.
     */
    @TempDir
    Path temp;

    private WorldInfo createWorld( WorldLibrary library, String name, String player ) {
        WorldInfo info = library.createWorldInfo(name, "Islands", 42);
        WorldManager world = WorldManager.createWorld(info);
        EntityId id = world.getEntityData().createEntity();
        world.getEntityData().setComponents(id, new Name(player));
        // Passing true creates the string id, and after reloading, a lookup with false must find
        // it as id 0.
        world.getEntityData().getStrings().getStringId("human", true);
        world.close();
        return info;
    }

    @Test
    public void createdWorldIsListedAndReopensWithItsEntities() throws IOException {
        WorldLibrary library = new WorldLibrary(temp.toFile());
        WorldInfo created = createWorld(library, "My World", "me@box");

        // refreshList rescans the library before the listing is checked.
        library.refreshList();
        assertEquals(1, library.getWorlds().size());
        WorldInfo listed = library.getWorlds().get(0);
        assertEquals("My World", listed.getName());
        assertEquals("Islands", listed.getFractalName());
        assertEquals(42, listed.getSeed());
        // The spawn point stored with the created info must match the one read back from the
        // listing.
        assertEquals(created.getSpawnPoint(), listed.getSpawnPoint());
        assertNotNull(listed.getPreview());

        WorldManager world = WorldManager.loadWorld(library.loadWorldInfo(listed.getDirectory()));
        EntityId id = world.findNamedEntity("me@box");
        assertNotNull(id);
        assertEquals("me@box", world.getName(id));
        // A name that was never stored gives null.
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
        // Two worlds with the same display name must land in distinct directories, and both must
        // show up in the list.
        assertNotEquals(a.getDirectory(), b.getDirectory());
        library.refreshList();
        assertEquals(2, library.getWorlds().size());
    }
}
