package zenratia.sim.time;

import zenratia.world.WorldTime;

/**
 *  A repeat period of the world calendar in months, weeks and days, e.g.
 *  (0, 0, 1) for one day.  Weeks are 7 days.
 */
public class TimeInterval {

    private final int months;
    private final int weeks;
    private final int days;

    public TimeInterval( int months, int weeks, int days ) {
        this.months = months;
        this.weeks = weeks;
        this.days = days;
    }

    /**
     *  The length of the interval in game seconds.
     */
    public double getSeconds() {
        // 7L widens the day count to long before scaling, e.g. (0, 1, 2) is 9 days.
        return months * WorldTime.SECS_PER_MONTH + (weeks * 7L + days) * WorldTime.SECS_PER_DAY;
    }

    @Override
    public String toString() {
        return "TimeInterval[months=" + months + ", weeks=" + weeks + ", days=" + days + "]";
    }
}
