// Stand-in for the maker's entity system: the standard "created by" component.
package com.simsilica.es;

/**
 *  Links an entity to the entity (a player) that created it.  The field name "creatorId" is
 *  used by filters.
 */
public class CreatedBy implements EntityComponent {

    private EntityId creatorId;

    protected CreatedBy() {
    }

    public CreatedBy( EntityId creatorId ) {
        this.creatorId = creatorId;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CreatedBy && java.util.Objects.equals(((CreatedBy)o).creatorId, creatorId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(creatorId);
    }

    @Override
    public String toString() {
        return "CreatedBy[" + creatorId + "]";
    }
}
