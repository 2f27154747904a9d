/*
 * Entity component naming an assembly design and the entity it belongs to. parentFilter builds an
 * entity-system filter that matches components whose parent field equals a given id, for finding
 * one owner's designs.
 */
package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

/**
 * An assembly design owned by a player: its name and the player ("parent").
 */
public class AssemblyBlueprintInfo extends ValueComponent {

    private String name;
    private EntityId parent;

    protected AssemblyBlueprintInfo() { // for serialization
    }

    public AssemblyBlueprintInfo( String name, EntityId parent ) {
        this.name = name;
        this.parent = parent;
    }

    public static ComponentFilter<AssemblyBlueprintInfo> parentFilter( EntityId parent ) {
        // Matches the field by its name "parent", so renaming the field would break this filter.
        return Filters.fieldEquals(AssemblyBlueprintInfo.class, "parent", parent);
    }

    public String getName() {
        return name;
    }

    public EntityId getParent() {
        return parent;
    }
}
