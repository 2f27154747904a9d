package zenratia.es;

import com.simsilica.es.EntityId;

/**
 * Places an item in a container ("container") at slot x, y.
 */
public class ContainedIn extends ValueComponent {

    private EntityId container;
    private int x;
    private int y;

    protected ContainedIn() { // for serialization
    }

    /**
     * x and y are slot coordinates inside the container, not world positions; no range is checked
     * here.
     */
    public ContainedIn( EntityId container, int x, int y ) {
        this.container = container;
        this.x = x;
        this.y = y;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
