package zenratia.sim.time;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import zenratia.world.WorldTime;

/**
 *  A value that follows a repeating schedule of the world clock: values are
 *  set at times within the interval ("H:MM" from its start) and the value in
 *  between is interpolated linearly, wrapping from the last time to the
 *  first.  Negative values shape the ramps; the supplied value never drops below 0.
 */
public class ScheduledSupplier implements Supplier<Double> {

    private final WorldTime time;
    private final TimeInterval interval;
    private final TreeMap<Double, Double> schedule = new TreeMap<>();

    public ScheduledSupplier( WorldTime time, TimeInterval interval ) {
        this.time = time;
        this.interval = interval;
    }

    /**
     *  Sets the value at "H:MM" after the start of the interval, returning this for chaining.
     */
    public ScheduledSupplier at( String time, double value ) {
        String[] parts = time.trim().split(":");
        if( parts.length != 2 ) {
            throw new IllegalArgumentException("Time is not H:MM:" + time);
        }
        // Minutes are not limited to 59, so "0:90" equals "1:30". Setting the same time again
        // replaces its value.
        double seconds = Integer.parseInt(parts[0]) * WorldTime.SECS_PER_HOUR
                       + Integer.parseInt(parts[1]) * WorldTime.SECS_PER_MINUTE;
        schedule.put(seconds, value);
        return this;
    }

    /**
     *  The scheduled value at the given game time.
     */
    public double getValue( double gameTime ) {
        if( schedule.isEmpty() ) {
            return 0;
        }
        double period = interval.getSeconds();
        // Java's % keeps the sign of the dividend, so this maps negative times into [0, period):
        // with period 100, time -30 gives 70.
        double t = ((gameTime % period) + period) % period;
        Map.Entry<Double, Double> before = schedule.floorEntry(t);
        Map.Entry<Double, Double> after = schedule.higherEntry(t);
        double t0, t1;
        // Before the first entry, the last entry is used, shifted one period back. With entries at
        // 10 and 80, period 100 and t 5, it interpolates from -20 to 10.
        if( before == null ) {
            before = schedule.lastEntry();
            t0 = before.getKey() - period;
        } else {
            t0 = before.getKey();
        }
        if( after == null ) {
            after = schedule.firstEntry();
            t1 = after.getKey() + period;
        } else {
            t1 = after.getKey();
        }
        double mix = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
        double value = before.getValue() + (after.getValue() - before.getValue()) * mix;
        // Clamped after interpolating: 1 at 6:00 and -1 at 8:00 reach 0 at 7:00 and stay at 0
        // until the schedule rises again.
        return Math.max(0, value);
    }

    @Override
    public Double get() {
        return getValue(time.getGameTime());
    }
}
