// Stand-in for the maker's entity system: the identity of an entity.
package com.simsilica.es;

/**
 *  Wraps the long id of an entity.  A plain value class so it can be sent over the network.
 */
public final class EntityId implements Comparable<EntityId>, java.io.Serializable {

    private long id;

    public EntityId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int compareTo( EntityId other ) {
        return Long.compare(id, other.id);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof EntityId && ((EntityId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "EntityId[" + id + "]";
    }
}
