// Stand-in for the threading library's job: work done on a worker thread, then finished on the update thread.
package com.simsilica.thread;

/**
 *  A unit of background work.  runOnWorker() runs on a pool thread; afterwards
 *  runOnUpdate() runs on the thread that updates the pool (the render thread for a
 *  JobState) and returns how much update-thread work it did, which counts against
 *  the per-frame budget.
 */
public interface Job {

    public void runOnWorker();

    public double runOnUpdate();
}
