// Stand-in for the maker's entity system networking: the client's live copy of the host's entity data.
package com.simsilica.es.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.simsilica.es.*;
import com.simsilica.es.base.DefaultEntityData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A read-only copy of the host's entity data.  The first query touching a
 *  component type asks the host for all components of that type and waits for
 *  them; from then on the host sends every change of that type, which updates
 *  the copy and reaches the sets and watched entities made from it.  Strings
 *  are looked up on the host.
 */
public class RemoteEntityData implements EntityData {

    static Logger log = LoggerFactory.getLogger(RemoteEntityData.class);

    private static final long TIMEOUT_MS = 15000;

    private final DefaultEntityData local = new DefaultEntityData();
    private final Map<Class<?>, CountDownLatch> types = new ConcurrentHashMap<>();
    private final Consumer<String> requester;
    private final Supplier<StringIndex> remoteStrings;
    private final Map<Integer, String> stringCache = new ConcurrentHashMap<>();
    private final Map<String, Integer> idCache = new ConcurrentHashMap<>();
    private volatile Thread networkThread;

    /**
     *  @param requester sends the request for a component type name to the host.
     *  @param remoteStrings gives the host's string index.
     */
    public RemoteEntityData( Consumer<String> requester, Supplier<StringIndex> remoteStrings ) {
        this.requester = requester;
        this.remoteStrings = remoteStrings;
    }

    /**
     *  Applies a message from the host; called on the networking thread.
     */
    @SuppressWarnings("unchecked")
    public void apply( EntityDataMessage msg ) {
        networkThread = Thread.currentThread();
        Class<? extends EntityComponent> type;
        try {
            type = (Class<? extends EntityComponent>)Class.forName(msg.getType());
        } catch( ClassNotFoundException e ) {
            log.warn("Unknown component type:" + msg.getType());
            return;
        }
        long[] ids = msg.getIds();
        EntityComponent[] components = msg.getComponents();
        for( int i = 0; i < ids.length; i++ ) {
            EntityId id = new EntityId(ids[i]);
            if( components[i] == null ) {
                local.removeComponent(id, type);
            } else {
                local.setComponent(id, components[i]);
            }
        }
        if( msg.isDone() ) {
            types.computeIfAbsent(type, k -> new CountDownLatch(1)).countDown();
        }
    }

    /**
     *  Returns the component already copied here, without asking the host.
     */
    public <T extends EntityComponent> T getLocalComponent( EntityId id, Class<T> type ) {
        return local.getComponent(id, type);
    }

    private void ensure( Class<?> type ) {
        if( type == null ) {
            return;
        }
        CountDownLatch latch = types.get(type);
        if( latch == null ) {
            CountDownLatch fresh = new CountDownLatch(1);
            latch = types.putIfAbsent(type, fresh);
            if( latch == null ) {
                latch = fresh;
                requester.accept(type.getName());
            }
        }
        if( latch.getCount() == 0 || Thread.currentThread() == networkThread ) {
            return;
        }
        try {
            if( !latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS) ) {
                log.warn("No answer from host for component type:" + type);
            }
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    private void ensure( ComponentFilter filter, Class<? extends EntityComponent>[] list ) {
        for( Class<?> type : list ) {
            ensure(type);
        }
        if( filter != null ) {
            ensure(filter.getComponentType());
        }
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId id, Class<T> type ) {
        ensure(type);
        return local.getComponent(id, type);
    }

    @Override
    @SafeVarargs
    public final Entity getEntity( EntityId id, Class<? extends EntityComponent>... list ) {
        ensure(null, list);
        return new DefaultEntity(this, id, list.clone(), DefaultEntity.load(this, id, list));
    }

    @Override
    @SafeVarargs
    public final EntitySet getEntities( Class<? extends EntityComponent>... list ) {
        return getEntities(null, list);
    }

    @Override
    @SafeVarargs
    public final EntitySet getEntities( ComponentFilter filter, Class<? extends EntityComponent>... list ) {
        ensure(filter, list);
        return new EntitySet(this, filter, list);
    }

    @Override
    @SafeVarargs
    public final EntityId findEntity( ComponentFilter filter, Class<? extends EntityComponent>... list ) {
        ensure(filter, list);
        return local.findEntity(filter, list);
    }

    @Override
    @SafeVarargs
    public final Set<EntityId> findEntities( ComponentFilter filter, Class<? extends EntityComponent>... list ) {
        ensure(filter, list);
        return local.findEntities(filter, list);
    }

    @Override
    @SafeVarargs
    public final WatchedEntity watchEntity( EntityId id, Class<? extends EntityComponent>... list ) {
        ensure(null, list);
        return new WatchedEntity(this, id, list);
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    private final StringIndex strings = new StringIndex() {
        @Override
        public int getStringId( String s, boolean add ) {
            Integer id = idCache.get(s);
            if( id == null ) {
                id = remoteStrings.get().getStringId(s, add);
                if( id >= 0 ) {
                    idCache.put(s, id);
                    stringCache.put(id, s);
                }
            }
            return id;
        }

        @Override
        public String getString( int id ) {
            if( id < 0 ) {
                return null;
            }
            String s = stringCache.get(id);
            if( s == null ) {
                s = remoteStrings.get().getString(id);
                if( s != null ) {
                    stringCache.put(id, s);
                    idCache.put(s, id);
                }
            }
            return s;
        }
    };

    @Override
    public void addEntityChangeListener( EntityChangeListener l ) {
        local.addEntityChangeListener(l);
    }

    @Override
    public void removeEntityChangeListener( EntityChangeListener l ) {
        local.removeEntityChangeListener(l);
    }

    @Override
    public void close() {
        local.close();
    }

    @Override
    public EntityId createEntity() {
        throw new UnsupportedOperationException("Remote entity data is read-only");
    }

    @Override
    public void removeEntity( EntityId id ) {
        throw new UnsupportedOperationException("Remote entity data is read-only");
    }

    @Override
    public <T extends EntityComponent> void setComponent( EntityId id, T component ) {
        throw new UnsupportedOperationException("Remote entity data is read-only");
    }

    @Override
    public void setComponents( EntityId id, EntityComponent... components ) {
        throw new UnsupportedOperationException("Remote entity data is read-only");
    }

    @Override
    public boolean removeComponent( EntityId id, Class<? extends EntityComponent> type ) {
        throw new UnsupportedOperationException("Remote entity data is read-only");
    }
}
