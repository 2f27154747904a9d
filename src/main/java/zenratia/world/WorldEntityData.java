package zenratia.world;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.net.NetSerializers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A world's in-memory entity data that can be written to a file and read back: entities,
 *  components and the string table.  Components need not be Serializable; those that are
 *  not are stored field by field and rebuilt through their no-argument constructor.
 */
public class WorldEntityData extends DefaultEntityData {

    static Logger log = LoggerFactory.getLogger(WorldEntityData.class);

    /**
     * Every component type ever set, because save() can only find entities by type. Types whose
     * components were all removed stay here but find nothing.
     */
    private final Set<Class<? extends EntityComponent>> types = ConcurrentHashMap.newKeySet();
    private volatile long lastId;

    public WorldEntityData( long firstId ) {
        super(firstId);
        // firstId - 1, so data with no entities saves a last id that load() turns back into the
        // same firstId.
        this.lastId = firstId - 1;
    }

    @Override
    public synchronized EntityId createEntity() {
        EntityId id = super.createEntity();
        // Highest id handed out so far. It is saved, so ids after load() never reuse an existing
        // one.
        lastId = Math.max(lastId, id.getId());
        return id;
    }

    @Override
    public <T extends EntityComponent> void setComponent( EntityId id, T component ) {
        types.add(component.getClass());
        super.setComponent(id, component);
    }

    /**
     *  Writes everything to the file.
     */
    public synchronized void save( File file ) throws IOException {
        List<String> strings = new ArrayList<>();
        // Reads string ids 0, 1, 2 ... up to the first missing id. The list keeps that order so
        // load() registers the strings in the same order.
        for( String s; (s = getStrings().getString(strings.size())) != null; ) {
            strings.add(s);
        }
        List<Object[]> entries = new ArrayList<>();
        for( Class<? extends EntityComponent> type : types ) {
            for( EntityId id : findEntities(null, type) ) {
                EntityComponent c = getComponent(id, type);
                if( c == null ) {
                    continue;
                }
                try {
                    // Everything is serialized before the file is opened. A failing component is
                    // logged and skipped, and the old file is not truncated by a failed
                    // serialization.
                    entries.add(new Object[] { id.getId(), NetSerializers.toBytes(c) });
                } catch( IOException | RuntimeException e ) {
                    log.warn("Not storing component:" + c + " of:" + id, e);
                }
            }
        }
        // File layout: last id, string list, entry count, then id and bytes pairs. load() reads
        // them in this same order.
        try( ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
            out.writeLong(lastId);
            out.writeObject(strings);
            out.writeInt(entries.size());
            for( Object[] e : entries ) {
                out.writeLong((Long)e[0]);
                out.writeObject(e[1]);
            }
        }
    }

    /**
     *  Reads entity data written by save().  Components that can no longer be read (their
     *  class changed or is gone) are logged and left out.
     */
    @SuppressWarnings("unchecked")
    public static WorldEntityData load( File file ) throws IOException {
        try( ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) ) {
            long last = in.readLong();
            // New ids continue after the highest saved one.
            WorldEntityData ed = new WorldEntityData(last + 1);
            for( String s : (List<String>)in.readObject() ) {
                ed.getStrings().getStringId(s, true);
            }
            int count = in.readInt();
            for( int i = 0; i < count; i++ ) {
                EntityId id = new EntityId(in.readLong());
                byte[] data = (byte[])in.readObject();
                try {
                    // setComponent() also records the type, so the next save() writes it again.
                    ed.setComponent(id, (EntityComponent)NetSerializers.fromBytes(data));
                } catch( IOException | RuntimeException e ) {
                    log.warn("Skipping unreadable component of:" + id, e);
                }
            }
            return ed;
        } catch( ClassNotFoundException | ClassCastException e ) {
            throw new IOException("Bad entity file:" + file, e);
        }
    }
}
