// Stand-in for the maker's entity system: an in-memory EntityData.
package com.simsilica.es.base;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.DefaultEntity;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityChangeListener;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.StringIndex;
import com.simsilica.es.WatchedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Keeps components in concurrent maps (one per component class) and tells registered
 *  listeners, such as entity sets and watched entities, of every change after storing it.
 *  Safe to write from one thread while others read.
 */
public class DefaultEntityData implements EntityData {

    private final AtomicLong nextId;
    private final Map<Class<?>, Map<EntityId, EntityComponent>> components = new ConcurrentHashMap<>();
    private final List<EntityChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Strings strings = new Strings();

    public DefaultEntityData() {
        this(1);
    }

    /**
     *  Creates an empty store whose first new entity gets the given id.
     */
    public DefaultEntityData( long firstId ) {
        this.nextId = new AtomicLong(firstId);
    }

    @Override
    public EntityId createEntity() {
        return new EntityId(nextId.getAndIncrement());
    }

    @Override
    public void removeEntity( EntityId id ) {
        for( Map.Entry<Class<?>, Map<EntityId, EntityComponent>> e : components.entrySet() ) {
            if( e.getValue().remove(id) != null ) {
                fire(id, e.getKey(), null);
            }
        }
    }

    @Override
    public <T extends EntityComponent> void setComponent( EntityId id, T component ) {
        Class<?> type = component.getClass();
        components.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(id, component);
        fire(id, type, component);
    }

    @Override
    public void setComponents( EntityId id, EntityComponent... list ) {
        for( EntityComponent c : list ) {
            setComponent(id, c);
        }
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId id, Class<T> type ) {
        if( id == null ) {
            return null;
        }
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : type.cast(map.get(id));
    }

    @Override
    public boolean removeComponent( EntityId id, Class<? extends EntityComponent> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        if( map == null || map.remove(id) == null ) {
            return false;
        }
        fire(id, type, null);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void fire( EntityId id, Class<?> type, EntityComponent c ) {
        EntityChange change = new EntityChange(id, (Class<? extends EntityComponent>)type, c);
        for( EntityChangeListener l : listeners ) {
            l.entityChange(change);
        }
    }

    @Override
    @SafeVarargs
    public final Entity getEntity( EntityId id, Class<? extends EntityComponent>... types ) {
        return new DefaultEntity(this, id, types.clone(), DefaultEntity.load(this, id, types));
    }

    @Override
    @SafeVarargs
    public final EntitySet getEntities( Class<? extends EntityComponent>... types ) {
        return new EntitySet(this, null, types);
    }

    @Override
    @SafeVarargs
    public final EntitySet getEntities( ComponentFilter filter, Class<? extends EntityComponent>... types ) {
        return new EntitySet(this, filter, types);
    }

    @Override
    @SafeVarargs
    public final EntityId findEntity( ComponentFilter filter, Class<? extends EntityComponent>... types ) {
        Set<EntityId> found = findEntities(filter, types);
        return found.isEmpty() ? null : found.iterator().next();
    }

    /**
     *  Returns the ids (lowest first) that have all the types and whose filtered component passes.
     */
    @Override
    @SafeVarargs
    public final Set<EntityId> findEntities( ComponentFilter filter, Class<? extends EntityComponent>... types ) {
        Class<?> first = types.length > 0 ? types[0] : (filter != null ? filter.getComponentType() : null);
        Map<EntityId, EntityComponent> map = first == null ? null : components.get(first);
        if( map == null ) {
            return Collections.emptySet();
        }
        List<EntityId> ids = new ArrayList<>(map.keySet());
        Collections.sort(ids);
        Set<EntityId> result = new LinkedHashSet<>();
        for( EntityId id : ids ) {
            if( matches(id, filter, types) ) {
                result.add(id);
            }
        }
        return result;
    }

    private boolean matches( EntityId id, ComponentFilter filter, Class<? extends EntityComponent>[] types ) {
        for( Class<? extends EntityComponent> type : types ) {
            if( getComponent(id, type) == null ) {
                return false;
            }
        }
        return filter == null || filter.evaluate(getComponent(id, filter.getComponentType()));
    }

    @Override
    @SafeVarargs
    public final WatchedEntity watchEntity( EntityId id, Class<? extends EntityComponent>... types ) {
        return new WatchedEntity(this, id, types);
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    @Override
    public void addEntityChangeListener( EntityChangeListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeEntityChangeListener( EntityChangeListener l ) {
        listeners.remove(l);
    }

    @Override
    public void close() {
        listeners.clear();
    }

    /**
     *  The string table: ids are handed out in order from 0.
     */
    private static class Strings implements StringIndex {
        private final Map<String, Integer> ids = new ConcurrentHashMap<>();
        private final List<String> values = new CopyOnWriteArrayList<>();

        @Override
        public synchronized int getStringId( String s, boolean add ) {
            Integer id = ids.get(s);
            if( id != null ) {
                return id;
            }
            if( !add ) {
                return -1;
            }
            values.add(s);
            ids.put(s, values.size() - 1);
            return values.size() - 1;
        }

        @Override
        public String getString( int id ) {
            return id >= 0 && id < values.size() ? values.get(id) : null;
        }
    }
}
