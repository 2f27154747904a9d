// Stand-in for the maker's entity system: marker for the immutable data parts of an entity.
package com.simsilica.es;

/**
 *  A component is a small immutable value attached to an entity.
 */
public interface EntityComponent {
}
