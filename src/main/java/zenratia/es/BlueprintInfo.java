/*
 * Entity component holding a block blueprint's name, its owning entity and a cell offset.
 * parentFilter selects the components of one owner by field value.
 */
package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.mathd.Vec3i;

/**
 * A block blueprint owned by a player: name, owner ("parent") and the offset of its cells.
 */
public class BlueprintInfo extends ValueComponent {

    private String name;
    private EntityId parent;
    private Vec3i offset;

    protected BlueprintInfo() { // for serialization
    }

    public BlueprintInfo( String name, EntityId parent, Vec3i offset ) {
        this.name = name;
        this.parent = parent;
        // Cloned on the way in and again in getOffset, so callers cannot change the stored offset
        // through a shared Vec3i; a null offset stays null.
        this.offset = offset == null ? null : offset.clone();
    }

    public static ComponentFilter<BlueprintInfo> parentFilter( EntityId parent ) {
        // Matches on the field name "parent", which must stay in step with the field above.
        return Filters.fieldEquals(BlueprintInfo.class, "parent", parent);
    }

    public String getName() {
        return name;
    }

    public EntityId getParent() {
        return parent;
    }

    public Vec3i getOffset() {
        return offset == null ? null : offset.clone();
    }
}
