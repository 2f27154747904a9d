// Stand-in for the maker's entity system: a live set of the entities that match a query.
package com.simsilica.es;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  The entities having all the given component types (and passing the filter, if any).
 *  Changes made to the EntityData on any thread are queued and only show here, sorted into
 *  added, changed and removed, when the owner calls applyChanges().  The first applyChanges()
 *  reports every matching entity as added.
 */
public class EntitySet extends AbstractSet<Entity> implements EntityChangeListener {

    private final EntityData ed;
    private final Class<? extends EntityComponent>[] types;
    private volatile ComponentFilter filter;
    private volatile boolean reset = true;
    private volatile boolean released;
    private final Queue<EntityId> touched = new ConcurrentLinkedQueue<>();
    private final Map<EntityId, DefaultEntity> entities = new LinkedHashMap<>();

    private final Set<Entity> added = new LinkedHashSet<>();
    private final Set<Entity> changed = new LinkedHashSet<>();
    private final Set<Entity> removed = new LinkedHashSet<>();

    public EntitySet( EntityData ed, ComponentFilter filter, Class<? extends EntityComponent>[] types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types.clone();
        ed.addEntityChangeListener(this);
    }

    /**
     *  Replaces the filter; the next applyChanges() adds and removes entities to match it.
     */
    public void resetFilter( ComponentFilter filter ) {
        this.filter = filter;
        this.reset = true;
    }

    @Override
    public void entityChange( EntityChange change ) {
        if( released ) {
            return;
        }
        Class<?> type = change.getComponentType();
        ComponentFilter f = filter;
        if( Arrays.asList(types).contains(type) || (f != null && f.getComponentType() == type) ) {
            touched.add(change.getEntityId());
        }
    }

    /**
     *  Applies the queued changes and returns true if any entity was added, changed or removed.
     */
    public boolean applyChanges() {
        added.clear();
        changed.clear();
        removed.clear();
        if( released ) {
            return false;
        }
        Set<EntityId> check = new LinkedHashSet<>();
        if( reset ) {
            reset = false;
            check.addAll(entities.keySet());
            check.addAll(ed.findEntities(filter, types));
        }
        for( EntityId id; (id = touched.poll()) != null; ) {
            check.add(id);
        }
        for( EntityId id : check ) {
            refresh(id);
        }
        return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }

    private void refresh( EntityId id ) {
        EntityComponent[] latest = DefaultEntity.load(ed, id, types);
        boolean matches = true;
        for( EntityComponent c : latest ) {
            if( c == null ) {
                matches = false;
                break;
            }
        }
        ComponentFilter f = filter;
        if( matches && f != null ) {
            matches = f.evaluate(ed.getComponent(id, f.getComponentType()));
        }
        DefaultEntity existing = entities.get(id);
        if( existing == null ) {
            if( matches ) {
                DefaultEntity e = new DefaultEntity(ed, id, types, latest);
                entities.put(id, e);
                added.add(e);
            }
        } else if( !matches ) {
            entities.remove(id);
            removed.add(existing);
        } else if( existing.update(latest) ) {
            changed.add(existing);
        }
    }

    public Set<Entity> getAddedEntities() {
        return Collections.unmodifiableSet(added);
    }

    public Set<Entity> getChangedEntities() {
        return Collections.unmodifiableSet(changed);
    }

    public Set<Entity> getRemovedEntities() {
        return Collections.unmodifiableSet(removed);
    }

    public Entity getEntity( EntityId id ) {
        return entities.get(id);
    }

    /**
     *  Stops listening for changes and empties the set.
     */
    public void release() {
        released = true;
        ed.removeEntityChangeListener(this);
        entities.clear();
        touched.clear();
        added.clear();
        changed.clear();
        removed.clear();
    }

    @Override
    public Iterator<Entity> iterator() {
        return Collections.<Entity>unmodifiableCollection(entities.values()).iterator();
    }

    @Override
    public int size() {
        return entities.size();
    }
}
