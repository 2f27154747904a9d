package zenratia.world.es;

import zenratia.es.ValueComponent;

/**
 * The age of the world: the base offset of world time.
 */
public class WorldAge extends ValueComponent {

    /**
     * In nanoseconds, as WorldTime.setBaseOffset() takes it.
     */
    private long age;

    protected WorldAge() { // for serialization
    }

    public WorldAge( long age ) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }
}
