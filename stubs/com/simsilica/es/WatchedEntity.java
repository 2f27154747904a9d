// Stand-in for the maker's entity system: one entity whose components follow the EntityData.
package com.simsilica.es;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Holds the current components of one entity.  Changes made on any thread show up when the
 *  owner calls applyChanges().  After release() it no longer changes.
 */
public class WatchedEntity implements Entity, EntityChangeListener {

    private final EntityData ed;
    private final EntityId id;
    private final DefaultEntity entity;
    private final AtomicBoolean dirty = new AtomicBoolean();
    private volatile boolean released;

    public WatchedEntity( EntityData ed, EntityId id, Class<? extends EntityComponent>[] types ) {
        this.ed = ed;
        this.id = id;
        Class<? extends EntityComponent>[] copy = types.clone();
        ed.addEntityChangeListener(this);
        this.entity = new DefaultEntity(ed, id, copy, DefaultEntity.load(ed, id, copy));
    }

    @Override
    public void entityChange( EntityChange change ) {
        if( !released && id.equals(change.getEntityId())
            && Arrays.asList(entity.getTypes()).contains(change.getComponentType()) ) {
            dirty.set(true);
        }
    }

    /**
     *  Picks up the latest components and returns true if any of them changed.
     */
    public boolean applyChanges() {
        if( released || !dirty.getAndSet(false) ) {
            return false;
        }
        return entity.update(DefaultEntity.load(ed, id, entity.getTypes()));
    }

    public void release() {
        released = true;
        ed.removeEntityChangeListener(this);
    }

    @Override
    public EntityId getId() {
        return id;
    }

    @Override
    public <T extends EntityComponent> T get( Class<T> type ) {
        return entity.get(type);
    }

    @Override
    public void set( EntityComponent c ) {
        entity.set(c);
    }

    @Override
    public EntityComponent[] getComponents() {
        return entity.getComponents();
    }

    @Override
    public String toString() {
        return "WatchedEntity[" + entity + "]";
    }
}
