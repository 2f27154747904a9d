package zenratia.sim.time;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.world.WorldTime;

/**
 *  A game system that hands the systems' WorldTime to every registered
 *  setting each update, so things that follow the time of day (sky
 *  rotation, light) are set once per step.
 */
public class WorldTimeSettingsSystem extends AbstractGameSystem {

    /**
     * A copy-on-write list lets settings be added from another thread while update() is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<Consumer<WorldTime>> settings = new CopyOnWriteArrayList<>();

    public WorldTimeSettingsSystem() {
    }

    public void addSetting( Consumer<WorldTime> setting ) {
        settings.add(setting);
    }

    @Override
    protected void initialize() {
    }

    @Override
    public void update( SimTime time ) {
        WorldTime wt = getSystem(WorldTime.class);
        // Settings run in the order they were added.
        for( Consumer<WorldTime> setting : settings ) {
            setting.accept(wt);
        }
    }
}
