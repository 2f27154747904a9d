package zenratia.world;

/**
 *  The game clock and calendar of a world.  Game time runs TIME_SCALE times
 *  faster than real time: gameTime = (realTime + baseOffset) * TIME_SCALE,
 *  with real time and base offset (the world's age) in nanoseconds.  The
 *  calendar has 12 months of 28 days; month and day count from 0, year from 1.
 */
public class WorldTime implements Cloneable {

    /**
     *  Game seconds per real second: a game day lasts one real hour.
     */
    public static final double TIME_SCALE = 24;

    public static final long SECS_PER_MINUTE = 60;
    public static final long SECS_PER_HOUR = 60 * SECS_PER_MINUTE;
    public static final long SECS_PER_DAY = 24 * SECS_PER_HOUR;
    public static final int DAYS_PER_MONTH = 28;
    /**
     * 28 days of 86,400 s give 2,419,200 game seconds a month, and 12 months give 29,030,400 a
     * year.
     */
    public static final long SECS_PER_MONTH = DAYS_PER_MONTH * SECS_PER_DAY;
    public static final int MONTHS_PER_YEAR = 12;
    public static final long SECS_PER_YEAR = MONTHS_PER_YEAR * SECS_PER_MONTH;

    private long realTimeNanos;
    private long baseOffset;

    public WorldTime() {
    }

    public void setRealTimeNanos( long realTimeNanos ) {
        this.realTimeNanos = realTimeNanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }

    public void setBaseOffset( long baseOffset ) {
        this.baseOffset = baseOffset;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    /**
     *  Game time in game seconds since the start of year 1.
     */
    public double getGameTime() {
        // One real hour, 3.6e12 ns, gives 3600 s * 24 = 86,400 game seconds, which is one game
        // day.
        return (realTimeNanos + baseOffset) / 1e9 * TIME_SCALE;
    }

    /**
     *  Moves the clock by the given game seconds by changing the base offset.
     */
    protected void addGameSeconds( double seconds ) {
        // Game seconds are turned back into real nanoseconds: one game minute is 2.5 real seconds,
        // or 2.5e9 added to the offset.
        baseOffset += Math.round(seconds / TIME_SCALE * 1e9);
    }

    private long field( long unit, long range ) {
        // Floor and floorMod keep the field in range before the start of year 1: game time -1 s
        // reads minute 59, hour 23.
        return Math.floorMod((long)Math.floor(getGameTime() / unit), range);
    }

    public int getYear() {
        // Year counts from 1, so game time before 0 gives year 0 or below.
        return 1 + (int)Math.floor(getGameTime() / SECS_PER_YEAR);
    }

    public int getMonth() {
        return (int)field(SECS_PER_MONTH, MONTHS_PER_YEAR);
    }

    public int getDay() {
        return (int)field(SECS_PER_DAY, DAYS_PER_MONTH);
    }

    public int getHour() {
        return (int)field(SECS_PER_HOUR, 24);
    }

    public int getMinute() {
        return (int)field(SECS_PER_MINUTE, 60);
    }

    /**
     *  The setters move the clock so the field reads the new value and the
     *  other fields keep theirs; values out of range carry over, e.g. minute
     *  60 is minute 0 of the next hour.
     */
    public void setYear( int year ) {
        addGameSeconds((double)(year - getYear()) * SECS_PER_YEAR);
    }

    public void setMonth( int month ) {
        addGameSeconds((double)(month - getMonth()) * SECS_PER_MONTH);
    }

    public void setDay( int day ) {
        addGameSeconds((double)(day - getDay()) * SECS_PER_DAY);
    }

    public void setHour( int hour ) {
        addGameSeconds((double)(hour - getHour()) * SECS_PER_HOUR);
    }

    public void setMinute( int minute ) {
        addGameSeconds((double)(minute - getMinute()) * SECS_PER_MINUTE);
    }

    @Override
    public WorldTime clone() {
        try {
            // Both fields are primitive longs, so the shallow copy shares no state with this
            // clock.
            return (WorldTime)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("Error cloning", e);
        }
    }

    @Override
    public String toString() {
        // Month and day are shown counting from 1.
        return String.format("WorldTime[%d-%02d-%02d %02d:%02d]",
                             getYear(), getMonth() + 1, getDay() + 1, getHour(), getMinute());
    }
}
