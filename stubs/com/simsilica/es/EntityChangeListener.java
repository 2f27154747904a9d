// Stand-in for the maker's entity system: observer of component changes.
package com.simsilica.es;

/**
 *  Told of every component change after it is stored; may be called from any thread.
 */
public interface EntityChangeListener {

    public void entityChange( EntityChange change );
}
