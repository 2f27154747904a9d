// Stand-in for the progress library's tracker: a named count toward a maximum, owned by the opening thread.
package com.simsilica.progress;

import java.util.concurrent.atomic.AtomicInteger;

/**
 *  Counts progress toward a maximum.  Opened through ProgressTrackers on the thread
 *  doing the work; any thread may increment it.  Closing removes it from the open
 *  trackers.
 */
public class ProgressTracker {

    private final String name;
    private final Thread thread;
    private final AtomicInteger count = new AtomicInteger();
    private volatile int max;
    private volatile boolean closed;
    private volatile boolean completed;

    private final long openOrder;

    ProgressTracker( String name, Thread thread, long openOrder ) {
        this.name = name;
        this.thread = thread;
        this.openOrder = openOrder;
    }

    /**
     *  Increases with each tracker opened, so later trackers have larger values.
     */
    public long getOpenOrder() {
        return openOrder;
    }

    public String getName() {
        return name;
    }

    public Thread getThread() {
        return thread;
    }

    public void setMax( int max ) {
        this.max = max;
    }

    public int increment() {
        return count.incrementAndGet();
    }

    /**
     *  Returns the fraction done, 0 to 1, or -1 when no maximum is set.
     */
    public double getProgress() {
        int m = max;
        return m <= 0 ? -1 : Math.min(1.0, count.get() / (double)m);
    }

    /**
     *  Closes the tracker; completed says whether the work finished.
     */
    public void close( boolean completed ) {
        if( closed ) {
            return;
        }
        this.completed = completed;
        this.closed = true;
        ProgressTrackers.release(this);
    }

    /**
     *  The display text, e.g. "Entering world... 12/40 (30%)".
     */
    public String getText() {
        double p = getProgress();
        if( p < 0 ) {
            return name;
        }
        return name + " " + count.get() + "/" + max + " (" + (int)(p * 100) + "%)";
    }

    @Override
    public String toString() {
        return "ProgressTracker[" + getText() + ", thread=" + thread.getName() + "]";
    }
}
