/*
 * Checks that ScheduledSupplier turns clock times paired with values into a daily schedule that is
 * read by game seconds. It checks three things: values interpolate linearly between set times, the
 * schedule wraps past midnight and repeats every day, and a negative value reads as zero. Each
 * test chains at() calls onto a supplier built with a new WorldTime and a TimeInterval(0, 0, 1).
 */
package zenratia.sim.time;

import org.junit.jupiter.api.Test;

import zenratia.world.WorldTime;

import static org.junit.jupiter.api.Assertions.*;

public class ScheduledSupplierTest {

    private static final double HOUR = WorldTime.SECS_PER_HOUR;

    @Test
    public void valuesInterpolateBetweenTimes() {
        ScheduledSupplier s = new ScheduledSupplier(new WorldTime(), new TimeInterval(0, 0, 1))
                .at("6:00", 0).at("8:00", 1);
        // 7:00 is halfway from 6:00 (value 0) to 8:00 (value 1), so it reads 0.5.
        assertEquals(0.5, s.getValue(7 * HOUR), 1e-9);
        assertEquals(1, s.getValue(8 * HOUR), 1e-9);
    }

    @Test
    public void scheduleRepeatsAndWrapsAroundMidnight() {
        ScheduledSupplier s = new ScheduledSupplier(new WorldTime(), new TimeInterval(0, 0, 1))
                .at("22:00", 1).at("2:00", 0);
        // Midnight is halfway through the four hours from 22:00 (1) to 2:00 (0), which gives 0.5,
        // and the same time three days later reads the same.
        assertEquals(0.5, s.getValue(0), 1e-9);
        assertEquals(0.5, s.getValue(3 * 24 * HOUR), 1e-9);
    }

    @Test
    public void negativeValuesReadAsZero() {
        ScheduledSupplier s = new ScheduledSupplier(new WorldTime(), new TimeInterval(0, 0, 1))
                .at("5:00", -5).at("6:00", 1);
        // Halfway from -5 to 1 interpolates to -2, which must read as 0.
        assertEquals(0, s.getValue(5.5 * HOUR), 1e-9);
    }
}
