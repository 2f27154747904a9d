/*
 * Checks how WorldTime maps real nanoseconds to game time. One real hour is one game day, setting
 * one calendar field leaves the others and the real time unchanged, and a field set past its range
 * carries into the next larger field.
 */
package zenratia.world;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class WorldTimeTest {

    /**
     * One real hour in nanoseconds, which is 3.6e12.
     */
    private static final long REAL_HOUR = 3600L * 1000000000L;

    @Test
    public void aGameDayIsOneRealHour() {
        WorldTime wt = new WorldTime();
        wt.setRealTimeNanos(REAL_HOUR / 2);
        // Half a real hour is half a game day, which is hour 12.
        assertEquals(WorldTime.SECS_PER_DAY / 2.0, wt.getGameTime(), 1e-6);
        assertEquals(12, wt.getHour());
        // An offset of DAYS_PER_MONTH real hours adds one month of game days, so the month reads 1
        // and the day reads 0.
        wt.setBaseOffset(REAL_HOUR * WorldTime.DAYS_PER_MONTH);
        assertEquals(1, wt.getMonth());
        assertEquals(0, wt.getDay());
        assertEquals(1, wt.getYear());
    }

    @Test
    public void settingAFieldKeepsTheOthers() {
        WorldTime wt = new WorldTime();
        wt.setRealTimeNanos(123456789L);
        wt.setHour(7);
        wt.setMinute(30);
        wt.setDay(3);
        assertEquals(7, wt.getHour());
        assertEquals(30, wt.getMinute());
        assertEquals(3, wt.getDay());
        assertEquals(0, wt.getMonth());
        assertEquals(123456789L, wt.getRealTimeNanos());
    }

    @Test
    public void fieldsOutOfRangeCarryOver() {
        WorldTime wt = new WorldTime();
        wt.setHour(23);
        // Minute 60 at hour 23 carries over to 0:00 of day 1.
        wt.setMinute(60);
        assertEquals(0, wt.getHour());
        assertEquals(1, wt.getDay());
    }
}
