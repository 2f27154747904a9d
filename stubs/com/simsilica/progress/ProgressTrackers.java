// Stand-in for the progress library's tracker registry: the open trackers of every thread.
package com.simsilica.progress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Keeps the open ProgressTrackers per thread, so a view can show what any thread
 *  (or a chosen one) is waiting on.
 */
public class ProgressTrackers {

    private static final Map<Thread, ThreadTrackers> threads = new ConcurrentHashMap<>();
    private static final AtomicLong opened = new AtomicLong();

    /**
     *  Opens a tracker owned by the calling thread.
     */
    public static ProgressTracker openTracker( String name ) {
        Thread t = Thread.currentThread();
        ProgressTracker tracker = new ProgressTracker(name, t, opened.incrementAndGet());
        threads.computeIfAbsent(t, ThreadTrackers::new).trackers.add(tracker);
        return tracker;
    }

    /**
     *  Returns the open trackers of the thread, oldest first (empty if none).
     */
    public static ThreadTrackers getThreadTrackers( Thread thread ) {
        ThreadTrackers result = threads.get(thread);
        return result != null ? result : new ThreadTrackers(thread);
    }

    /**
     *  Returns the trackers of every thread that has one open.
     */
    public static List<ThreadTrackers> getThreadTrackersList() {
        return new ArrayList<>(threads.values());
    }

    static void release( ProgressTracker tracker ) {
        ThreadTrackers tt = threads.get(tracker.getThread());
        if( tt != null ) {
            tt.trackers.remove(tracker);
            if( tt.trackers.isEmpty() ) {
                threads.remove(tracker.getThread(), tt);
            }
        }
    }

    /**
     *  The open trackers of one thread.
     */
    public static class ThreadTrackers implements Iterable<ProgressTracker> {
        private final Thread thread;
        private final List<ProgressTracker> trackers = new CopyOnWriteArrayList<>();

        ThreadTrackers( Thread thread ) {
            this.thread = thread;
        }

        public Thread getThread() {
            return thread;
        }

        /**
         *  The most recently opened tracker, or null.
         */
        public ProgressTracker getLatest() {
            List<ProgressTracker> copy = new ArrayList<>(trackers);
            return copy.isEmpty() ? null : copy.get(copy.size() - 1);
        }

        @Override
        public Iterator<ProgressTracker> iterator() {
            return trackers.iterator();
        }

        @Override
        public String toString() {
            return "ThreadTrackers[" + thread.getName() + ", " + trackers + "]";
        }
    }
}
