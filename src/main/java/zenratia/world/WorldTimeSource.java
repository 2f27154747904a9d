package zenratia.world;

/**
 *  Provides the world clock: a snapshot copy or the live instance that keeps advancing.
 */
public interface WorldTimeSource {

    /**
     *  Returns a copy of the current world time.
     */
    public WorldTime getWorldTime();

    /**
     *  Returns the live world time, updated as time passes.
     */
    public WorldTime getWorldTimeSource();
}
