// Stand-in for the maker's entity system: a test on one component type used to select entities.
package com.simsilica.es;

/**
 *  Accepts or rejects a component of one type.
 */
public interface ComponentFilter<T extends EntityComponent> {

    public Class<T> getComponentType();

    /**
     *  Returns true if the component (possibly null) passes the filter.
     */
    public boolean evaluate( EntityComponent c );
}
