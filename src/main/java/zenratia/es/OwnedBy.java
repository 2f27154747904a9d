package zenratia.es;

import com.simsilica.es.EntityId;

/**
 * The owner ("owner") of an object or claim.
 */
public class OwnedBy extends ValueComponent {

    private EntityId owner;

    protected OwnedBy() { // for serialization
    }

    /**
     * Equal owner ids make equal components.
     */
    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public EntityId getOwner() {
        return owner;
    }
}
