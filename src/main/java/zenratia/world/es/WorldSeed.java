package zenratia.world.es;

import zenratia.es.ValueComponent;

/**
 * The seed the world is generated from.
 */
public class WorldSeed extends ValueComponent {

    /**
     * Left unset by the no-argument constructor; serialization fills it in.
     */
    private long seed;

    protected WorldSeed() { // for serialization
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }
}
