// Stand-in for the simulation library's step time: the current frame's time in nanoseconds and its delta.
package com.simsilica.sim;

/**
 *  The time of the current simulation step, in nanoseconds, with the time elapsed
 *  since the previous step and a frame counter.
 */
public class SimTime {

    private static final double NANOS = 1000000000.0;

    private long frame;
    private long time;
    private long lastTime;
    private double tpf;

    /**
     *  Sets the time without counting a step, so the next update() measures from it.
     */
    public void setCurrentTime( long time ) {
        this.time = time;
        this.lastTime = time;
        this.tpf = 0;
    }

    /**
     *  Advances to a new step at the given time.
     */
    public void update( long time ) {
        this.lastTime = this.time;
        this.time = time;
        this.tpf = (time - lastTime) / NANOS;
        frame++;
    }

    public long getTime() {
        return time;
    }

    /**
     *  Converts seconds to this clock's units.
     */
    public long toSimTime( double seconds ) {
        return (long)(seconds * NANOS);
    }

    @Override
    public String toString() {
        return "SimTime[frame=" + frame + ", time=" + time + ", tpf=" + tpf + "]";
    }
}
