/*
 * Checks that ClientGameSystemManager takes its step times from the clock supplier it is built
 * with. A Recorder system notes the time of each SimTime it receives, while the test moves the
 * AtomicLong between updates. The step time already holds the supplier's value before start(), and
 * each update then records exactly the value set just before it.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

/**
 * The client's systems step on the time source they are given, not on the local clock.
 */
public class ClientGameSystemManagerTest {

    @Test
    public void stepsOnTheGivenTimeSource() {
        AtomicLong now = new AtomicLong(5_000_000_000L);
        ClientGameSystemManager systems = new ClientGameSystemManager(now::get);
        List<Long> seen = new ArrayList<>();
        systems.register(Recorder.class, new Recorder(seen));

        // Seeded from the source before any step
        assertEquals(5_000_000_000L, systems.getStepTime().getTime());

        systems.start();
        now.set(5_250_000_000L);
        // This update reads the supplier, so the recorded time is 5_250_000_000, the value just
        // set, not a local clock reading.
        systems.update();
        now.set(5_750_000_000L);
        systems.update();

        assertEquals(List.of(5_250_000_000L, 5_750_000_000L), seen);
    }

    /**
     * A minimal system that keeps the time of every update it is given, in order.
     */
    private static class Recorder extends AbstractGameSystem {
        private final List<Long> seen;

        Recorder( List<Long> seen ) {
            this.seen = seen;
        }

        @Override
        protected void initialize() {
        }

        @Override
        public void update( SimTime time ) {
            seen.add(time.getTime());
        }
    }
}
