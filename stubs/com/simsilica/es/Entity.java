// Stand-in for the maker's entity system: an entity as seen through a chosen set of components.
package com.simsilica.es;

/**
 *  An entity id with the components of the types it was asked for.
 */
public interface Entity {

    public EntityId getId();

    public <T extends EntityComponent> T get( Class<T> type );

    public void set( EntityComponent c );

    public EntityComponent[] getComponents();
}
