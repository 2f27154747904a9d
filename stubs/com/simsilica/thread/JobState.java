// Stand-in for the threading library's job state: a named WorkerPool whose jobs finish on the render thread.
package com.simsilica.thread;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  An app state owning a named WorkerPool.  Each frame it finishes completed jobs
 *  (their runOnUpdate()) on the render thread until their reported work reaches the
 *  per-frame budget.  Lower priority values run first; -1 is urgent.  A job is
 *  queued at most once and never runs twice at the same time (see WorkerPool).
 */
public class JobState extends BaseAppState {

    private final int poolSize;
    private final double maxUpdateWork;
    private WorkerPool pool;

    /**
     *  @param id the state id, e.g. "regularWorkers"
     *  @param poolSize the number of worker threads
     *  @param maxUpdateWork the runOnUpdate() work finished per frame
     */
    public JobState( String id, int poolSize, double maxUpdateWork ) {
        super(id);
        this.poolSize = poolSize;
        this.maxUpdateWork = maxUpdateWork;
    }

    protected synchronized WorkerPool getPool() {
        if( pool == null ) {
            pool = new WorkerPool(getId(), poolSize);
        }
        return pool;
    }

    public void execute( Job job ) {
        getPool().execute(job, 0);
    }

    public void execute( Job job, int priority ) {
        getPool().execute(job, priority);
    }

    public boolean cancel( Job job ) {
        return getPool().cancel(job);
    }

    public int getQueuedCount() {
        return getPool().getQueuedJobCount();
    }

    public int getActiveCount() {
        return getPool().getActiveJobCount();
    }

    public int getPoolSize() {
        return getPool().getPoolSize();
    }

    @Override
    protected void initialize( Application app ) {
        getPool();
    }

    @Override
    protected void cleanup( Application app ) {
        synchronized( this ) {
            if( pool != null ) {
                pool.shutdownNow(true);
                pool = null;
            }
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        getPool().update(maxUpdateWork);
    }
}
