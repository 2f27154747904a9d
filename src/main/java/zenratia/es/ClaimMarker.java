package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * The marker object of a claim; its type name is the marker's shape.
 */
public class ClaimMarker extends ValueComponent {

    private EntityId claim;
    private int typeId;

    protected ClaimMarker() { // for serialization
    }

    public ClaimMarker( EntityId claim, int typeId ) {
        this.claim = claim;
        this.typeId = typeId;
    }

    /**
     * Resolves the type id through the entity data's string table, so the name follows that table
     * rather than this component.
     */
    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    public EntityId getClaim() {
        return claim;
    }

    public int getTypeId() {
        return typeId;
    }
}
