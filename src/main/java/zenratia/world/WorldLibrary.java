package zenratia.world;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The folder of worlds, one sub-folder each: lists them and loads or creates their infos.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private final File root;
    private final List<WorldInfo> worlds = new ArrayList<>();

    public WorldLibrary( File root ) {
        // Absolute, so folders from createWorldInfo() and loadWorldInfo() are absolute too.
        this.root = root.getAbsoluteFile();
    }

    /**
     *  Reads the infos of every world folder again, sorted by name.  Unreadable ones are
     *  logged and left out.
     */
    public void refreshList() {
        worlds.clear();
        // Only folders holding world.properties are listed. listFiles() returns null when root is
        // missing or not a folder.
        File[] dirs = root.listFiles(f -> new File(f, WorldInfo.INFO_FILE).isFile());
        if( dirs == null ) {
            return;
        }
        for( File dir : dirs ) {
            try {
                worlds.add(WorldInfo.load(dir));
            } catch( IOException | RuntimeException e ) {
                log.warn("Skipping unreadable world:" + dir, e);
            }
        }
        // Ties on name are broken by directory, so the order is stable.
        worlds.sort(Comparator.comparing(WorldInfo::getName, String.CASE_INSENSITIVE_ORDER)
                              .thenComparing(WorldInfo::getDirectory));
    }

    public List<WorldInfo> getWorlds() {
        // A read-only view whose contents change on the next refreshList().
        return Collections.unmodifiableList(worlds);
    }

    /**
     *  Loads the info of the world in dir, a path absolute or relative to the library.
     */
    public WorldInfo loadWorldInfo( String dir ) throws IOException {
        File f = new File(dir);
        if( !f.isAbsolute() ) {
            f = new File(root, dir);
        }
        return WorldInfo.load(f);
    }

    /**
     *  Returns the info for a new world in an unused folder named after it.  Nothing is
     *  written until WorldManager.createWorld().
     */
    public WorldInfo createWorldInfo( String name, String fractal, long seed ) {
        // Runs of other characters become "_" and leading dots are dropped. For example, "My
        // World!" becomes "My_World_", and "..." ends up empty, so it becomes "world".
        String base = name.trim().replaceAll("[^A-Za-z0-9_.-]+", "_").replaceAll("^[.]+", "");
        if( base.isEmpty() ) {
            base = "world";
        }
        File dir = new File(root, base);
        // Tries base, base-2, base-3 and so on. The folder is only checked here and is made later,
        // on save.
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(root, base + "-" + i);
        }
        WorldInfo info = new WorldInfo(name, fractal, seed);
        info.setDirectory(dir.getPath());
        return info;
    }
}
