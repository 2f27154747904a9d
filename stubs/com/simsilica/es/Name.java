// Stand-in for the maker's entity system: the standard name component.
package com.simsilica.es;

/**
 *  A plain name for an entity (players and characters).
 */
public class Name implements EntityComponent {

    private String name;

    protected Name() {
    }

    public Name( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Name && java.util.Objects.equals(((Name)o).name, name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Name[" + name + "]";
    }
}
