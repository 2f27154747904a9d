// Stand-in for the maker's entity system: the store of entities and their components.
package com.simsilica.es;

import java.util.Set;

/**
 *  Entities are ids; each holds at most one component per component class.  Readers either
 *  ask directly or keep an EntitySet / WatchedEntity that picks up changes on applyChanges().
 */
public interface EntityData {

    public EntityId createEntity();

    /**
     *  Removes every component of the entity.
     */
    public void removeEntity( EntityId id );

    public <T extends EntityComponent> void setComponent( EntityId id, T component );

    public void setComponents( EntityId id, EntityComponent... components );

    public <T extends EntityComponent> T getComponent( EntityId id, Class<T> type );

    public boolean removeComponent( EntityId id, Class<? extends EntityComponent> type );

    /**
     *  Returns a snapshot of the entity with the given component types (missing ones are null).
     */
    public Entity getEntity( EntityId id, Class<? extends EntityComponent>... types );

    public EntitySet getEntities( Class<? extends EntityComponent>... types );

    public EntitySet getEntities( ComponentFilter filter, Class<? extends EntityComponent>... types );

    /**
     *  Returns one entity having all the types whose filtered component passes, or null.
     */
    public EntityId findEntity( ComponentFilter filter, Class<? extends EntityComponent>... types );

    public Set<EntityId> findEntities( ComponentFilter filter, Class<? extends EntityComponent>... types );

    public WatchedEntity watchEntity( EntityId id, Class<? extends EntityComponent>... types );

    public StringIndex getStrings();

    /**
     *  Registers a listener told of every component change (used by sets and watched entities).
     */
    public void addEntityChangeListener( EntityChangeListener l );

    public void removeEntityChangeListener( EntityChangeListener l );

    public void close();
}
