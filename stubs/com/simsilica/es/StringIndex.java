// Stand-in for the maker's entity system: a shared table of strings referenced by int ids.
package com.simsilica.es;

/**
 *  Maps strings to small int ids so components can carry an int instead of a string.
 */
public interface StringIndex {

    /**
     *  Returns the id of the string, adding it when add is true; -1 if absent and not added.
     */
    public int getStringId( String s, boolean add );

    /**
     *  Returns the string of an id, or null if unknown.
     */
    public String getString( int id );
}
