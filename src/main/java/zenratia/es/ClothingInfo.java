package zenratia.es;

import com.simsilica.es.EntityId;

/**
 * A clothing design owned by a player: its name and the player ("parent").
 */
public class ClothingInfo extends ValueComponent {

    private String name;
    private EntityId parent;

    protected ClothingInfo() { // for serialization
    }

    /**
     * parent is the owning player's entity; the name is kept as a plain string, not a string-table
     * id.
     */
    public ClothingInfo( String name, EntityId parent ) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public EntityId getParent() {
        return parent;
    }
}
