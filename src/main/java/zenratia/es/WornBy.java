package zenratia.es;

import com.simsilica.es.EntityId;

/**
 * A worn clothing item: the wearer ("target") and the layer it sits on.
 */
public class WornBy extends ValueComponent {

    private EntityId target;
    private int layer;

    protected WornBy() { // for serialization
    }

    /**
     * layer is a plain int with no range check.
     */
    public WornBy( EntityId target, int layer ) {
        this.target = target;
        this.layer = layer;
    }

    public EntityId getTarget() {
        return target;
    }

    public int getLayer() {
        return layer;
    }
}
