/*
 * Holds one world's metadata and moves it to and from world.properties in the world's folder.
 * load() requires name and seed, defaults the fractal to WorldFractalFactory.DEFAULT_TYPE and the
 * creation time to 0, and parses the spawn point; save() writes the same keys back and adds
 * preview.png when an image is set. The preview is read from the folder on the first getPreview()
 * that finds the file and is kept after that. getPreview() and setPreview() both synchronize on
 * the instance.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import javax.imageio.ImageIO;

import zenratia.GameConstants;

/**
 *  Describes one world: name, fractal, seed, creation date, the DB versions it was stored
 *  with, spawn point, preview and folder.  Stored as world.properties in that folder.
 */
public class WorldInfo {

    public static final String INFO_FILE = "world.properties";
    public static final String PREVIEW_FILE = "preview.png";

    private final String name;
    private final String fractalName;
    private final long seed;
    private Date createdDate;
    private String worldDbVersions;
    private Vec3d spawnPoint;
    private String directory;
    private BufferedImage preview;

    /**
     * A new world gets the current time and the running GameConstants.WORLD_DB_VERSIONS; load()
     * overwrites both with the stored values.
     */
    public WorldInfo( String name, String fractalType, long seed ) {
        this.name = name;
        this.fractalName = fractalType;
        this.seed = seed;
        this.createdDate = new Date();
        this.worldDbVersions = GameConstants.WORLD_DB_VERSIONS;
    }

    public String getName() {
        return name;
    }

    public String getFractalName() {
        return fractalName;
    }

    public long getSeed() {
        return seed;
    }

    /**
     * Returns a clone, so a caller changing the Date cannot change the stored creation time.
     */
    public Date getCreatedDate() {
        return (Date)createdDate.clone();
    }

    /**
     *  The DB versions the world was stored with, to compare with
     *  GameConstants.WORLD_DB_VERSIONS.
     */
    public String getWorldDbVersions() {
        return worldDbVersions;
    }

    public Vec3d getSpawnPoint() {
        return spawnPoint == null ? null : spawnPoint.clone();
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        this.spawnPoint = spawnPoint == null ? null : spawnPoint.clone();
    }

    public String getDirectory() {
        return directory;
    }

    void setDirectory( String directory ) {
        this.directory = directory;
    }

    /**
     *  Returns the stored preview image or null if the world has none.
     */
    public synchronized BufferedImage getPreview() {
        // Nothing is cached when the file is missing or the directory is unset, so every later
        // call checks the disk again until a preview turns up.
        if( preview == null && directory != null ) {
            File f = new File(directory, PREVIEW_FILE);
            if( f.isFile() ) {
                try {
                    preview = ImageIO.read(f);
                } catch( IOException e ) {
                    // Wrapped because the getter declares no checked exception.
                    throw new UncheckedIOException("Error reading preview:" + f, e);
                }
            }
        }
        return preview;
    }

    public synchronized void setPreview( BufferedImage preview ) {
        this.preview = preview;
    }

    public static WorldInfo load( File dir ) throws IOException {
        Properties props = new Properties();
        File file = new File(dir, INFO_FILE);
        try( Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8) ) {
            props.load(in);
        }
        String name = props.getProperty("name");
        String seed = props.getProperty("seed");
        // Only name and seed are required; every other key falls back to a default or to null.
        if( name == null || seed == null ) {
            throw new IOException("Missing name or seed in:" + file);
        }
        try {
            WorldInfo info = new WorldInfo(name, props.getProperty("fractal", WorldFractalFactory.DEFAULT_TYPE),
                                           Long.parseLong(seed));
            // A missing "created" key reads as 0 milliseconds, which is the Java epoch.
            info.createdDate = new Date(Long.parseLong(props.getProperty("created", "0")));
            // May be null for files without the key; save() then leaves the key out.
            info.worldDbVersions = props.getProperty("dbVersions");
            String spawn = props.getProperty("spawn");
            if( spawn != null ) {
                // Expects "x,y,z" as save() writes it. Fewer than three parts throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into an IOException,
                // and any parts past the third are ignored.
                String[] parts = spawn.split(",");
                info.spawnPoint = new Vec3d(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                                            Double.parseDouble(parts[2]));
            }
            // The directory comes from the folder that was actually read, made absolute.
            info.directory = dir.getAbsolutePath();
            return info;
        } catch( NumberFormatException | ArrayIndexOutOfBoundsException e ) {
            throw new IOException("Bad value in:" + file, e);
        }
    }

    /**
     *  Writes world.properties, and the preview if there is one, into the world's folder.
     */
    public void save() throws IOException {
        File dir = new File(directory);
        // directory must be set before save(); the folder is created only when it does not already
        // exist.
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new IOException("Cannot create world folder:" + dir);
        }
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("fractal", fractalName);
        props.setProperty("seed", String.valueOf(seed));
        props.setProperty("created", String.valueOf(createdDate.getTime()));
        if( worldDbVersions != null ) {
            props.setProperty("dbVersions", worldDbVersions);
        }
        if( spawnPoint != null ) {
            props.setProperty("spawn", spawnPoint.x + "," + spawnPoint.y + "," + spawnPoint.z);
        }
        // A UTF-8 writer matches the UTF-8 reader in load(), so names with non-ASCII characters
        // read back unchanged.
        try( Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, INFO_FILE)), StandardCharsets.UTF_8) ) {
            props.store(out, "Zenratia world");
        }
        BufferedImage image = preview;
        if( image != null ) {
            ImageIO.write(image, "png", new File(dir, PREVIEW_FILE));
        }
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof WorldInfo) ) {
            return false;
        }
        WorldInfo other = (WorldInfo)o;
        // The spawn point and preview are not compared. hashCode() uses only a subset of these
        // fields, so any two equal infos still get equal hashes.
        return seed == other.seed && Objects.equals(name, other.name)
                && Objects.equals(fractalName, other.fractalName)
                && Objects.equals(createdDate, other.createdDate)
                && Objects.equals(worldDbVersions, other.worldDbVersions)
                && Objects.equals(directory, other.directory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, fractalName, seed, directory);
    }

    @Override
    public String toString() {
        // %tF prints the creation date as year-month-day.
        return "WorldInfo[name=" + name + ", fractal=" + fractalName + ", seed=" + seed
                + ", created=" + String.format("%tF", createdDate) + ", dbVersions=" + worldDbVersions
                + ", dir=" + directory + "]";
    }
}
