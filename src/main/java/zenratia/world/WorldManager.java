package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.mathd.Vec3d;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An open world: its info, terrain fractal, mods and entity data, which is kept in
 *  entities.dat in the world's folder and written back on close().
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    public static final String ENTITY_FILE = "entities.dat";

    private final WorldInfo info;
    private final WorldFractal fractal;
    private final WorldEntityData ed;
    private final ModManager modManager = new ModManager();
    private boolean closed;

    protected WorldManager( WorldInfo info, WorldEntityData ed ) {
        this.info = info;
        // Throws IllegalArgumentException if the info names an unknown fractal type.
        this.fractal = WorldFractalFactory.create(info);
        this.ed = ed;
    }

    /**
     *  Creates the world on disk in the info's folder (which must not hold a world yet):
     *  finds the spawn point, renders the preview map and starts empty entity data.
     */
    public static WorldManager createWorld( WorldInfo info ) {
        File dir = new File(info.getDirectory());
        // Only the info file is checked, so an existing folder without one is reused.
        if( new File(dir, WorldInfo.INFO_FILE).exists() ) {
            throw new IllegalStateException("A world already exists in:" + dir);
        }
        log.info("Creating world:" + info);
        // Ids start at 1, and the world entity is created first.
        WorldManager world = new WorldManager(info, new WorldEntityData(1));
        EntityId worldEntity = world.ed.createEntity();
        world.ed.setComponents(worldEntity, new Name(info.getName()), new WorldSeed(info.getSeed()), new WorldAge(0));
        Vec3d spawn = WorldUtils.findSpawn(world.fractal);
        info.setSpawnPoint(spawn);
        // The preview covers 65536 units centered on the spawn point. At 512 pixels that is 128
        // units per pixel.
        double extent = 65536;
        info.setPreview(WorldUtils.createMapImage(world.fractal, 512, spawn.x - extent * 0.5,
                                                  spawn.z - extent * 0.5, extent));
        try {
            // Info goes first because its save() creates the folder that the entity file is
            // written into.
            info.save();
            world.save();
        } catch( IOException e ) {
            throw new UncheckedIOException("Error creating world in:" + dir, e);
        }
        return world;
    }

    /**
     *  Opens an existing world with the entities it had when last closed.
     */
    public static WorldManager loadWorld( WorldInfo info ) throws IOException {
        log.info("Loading world:" + info);
        // A mismatch, including a null stored value, is only logged and the world still opens.
        if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, info.getWorldDbVersions()) ) {
            log.warn("World DB versions:" + info.getWorldDbVersions() + " differ from:" + GameConstants.WORLD_DB_VERSIONS);
        }
        File file = new File(info.getDirectory(), ENTITY_FILE);
        // Without an entity file the world starts empty, and getWorldEntity() returns null.
        WorldEntityData ed = file.exists() ? WorldEntityData.load(file) : new WorldEntityData(1);
        return new WorldManager(info, ed);
    }

    public WorldInfo getInfo() {
        return info;
    }

    public WorldFractal getFractal() {
        return fractal;
    }

    public EntityData getEntityData() {
        return ed;
    }

    /**
     *  Returns the world's own entity (Name, WorldSeed, WorldAge) made by createWorld().
     */
    public EntityId getWorldEntity() {
        // Found by its WorldSeed component.
        return ed.findEntity(null, WorldSeed.class);
    }

    public ModManager getModManager() {
        return modManager;
    }

    /**
     *  Returns the lowest entity with the given Name, or null.
     */
    public EntityId findNamedEntity( String name ) {
        // Matches the exact name.
        return ed.findEntity(Filters.fieldEquals(Name.class, "name", name), Name.class);
    }

    public String getName( EntityId id ) {
        Name name = ed.getComponent(id, Name.class);
        return name == null ? null : name.getName();
    }

    /**
     *  Writes the entity data to the world's folder.
     */
    public synchronized void save() throws IOException {
        ed.save(new File(info.getDirectory(), ENTITY_FILE));
    }

    /**
     *  Saves and closes the world.  Further calls do nothing.
     */
    public synchronized void close() {
        if( closed ) {
            return;
        }
        // Set before saving, so a failed save is not retried by a later close().
        closed = true;
        log.info("Closing world:" + info.getName());
        try {
            save();
        } catch( IOException e ) {
            log.error("Error saving world:" + info.getName(), e);
        }
        // Closed even if the save failed, so changes since the last successful save are lost.
        ed.close();
    }

    @Override
    public String toString() {
        return "WorldManager[" + info.getName() + ", " + info.getDirectory() + "]";
    }
}
