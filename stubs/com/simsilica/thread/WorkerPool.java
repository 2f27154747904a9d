// Stand-in for the threading library's worker pool: prioritized jobs on worker threads, finished in update().
package com.simsilica.thread;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A fixed number of daemon threads running queued jobs' runOnWorker(), lowest
 *  priority value first and in submission order among equals.  Finished jobs wait
 *  for update(), which runs their runOnUpdate() until the given work budget is
 *  spent.  A job counts as active from the moment a worker takes it until its
 *  runOnUpdate() has returned.  The same job may be queued more than once.
 */
public class WorkerPool {

    static Logger log = LoggerFactory.getLogger(WorkerPool.class);

    private final String name;
    private final Thread[] threads;
    private final PriorityQueue<Entry> queue = new PriorityQueue<>();
    private final ConcurrentLinkedQueue<Job> done = new ConcurrentLinkedQueue<>();
    private int active;
    private long nextSequence;
    private volatile boolean shutdown;

    public WorkerPool( int poolSize ) {
        this("WorkerPool", poolSize);
    }

    public WorkerPool( String name, int poolSize ) {
        this.name = name;
        this.threads = new Thread[Math.max(1, poolSize)];
        for( int i = 0; i < threads.length; i++ ) {
            threads[i] = new Thread(this::runWorker, name + "-" + i);
            threads[i].setDaemon(true);
            threads[i].start();
        }
    }

    public int getPoolSize() {
        return threads.length;
    }

    public void execute( Job job ) {
        execute(job, 0);
    }

    public synchronized void execute( Job job, int priority ) {
        if( shutdown ) {
            throw new IllegalStateException("Pool is shut down:" + name);
        }
        queue.add(new Entry(job, priority, nextSequence++));
        notify();
    }

    /**
     *  Removes the job from the queue if no worker has taken it yet.  Returns true if
     *  it was removed.
     */
    public synchronized boolean cancel( Job job ) {
        boolean removed = false;
        for( Iterator<Entry> it = queue.iterator(); it.hasNext(); ) {
            if( it.next().job == job ) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized int getQueuedJobCount() {
        return queue.size();
    }

    public synchronized int getActiveJobCount() {
        return active;
    }

    /**
     *  Finishes completed jobs on the calling thread until their reported work reaches
     *  maxWork; at least one job is finished if any is waiting.  Returns the work done.
     */
    public double update( double maxWork ) {
        double work = 0;
        Job job;
        while( work < maxWork && (job = done.poll()) != null ) {
            try {
                work += Math.max(0, job.runOnUpdate());
            } catch( RuntimeException e ) {
                log.error("Error in runOnUpdate of:" + job, e);
            } finally {
                synchronized( this ) {
                    active--;
                }
            }
        }
        return work;
    }

    /**
     *  Stops the workers and drops queued jobs; with interrupt, running jobs are
     *  interrupted as well.
     */
    public void shutdownNow( boolean interrupt ) {
        synchronized( this ) {
            shutdown = true;
            queue.clear();
            notifyAll();
        }
        if( interrupt ) {
            for( Thread t : threads ) {
                t.interrupt();
            }
        }
    }

    private void runWorker() {
        while( true ) {
            Job job;
            synchronized( this ) {
                while( queue.isEmpty() && !shutdown ) {
                    try {
                        wait();
                    } catch( InterruptedException e ) {
                        if( shutdown ) {
                            return;
                        }
                    }
                }
                if( shutdown ) {
                    return;
                }
                job = queue.poll().job;
                active++;
            }
            try {
                job.runOnWorker();
                done.add(job);
            } catch( Throwable t ) {
                log.error("Error running job:" + job, t);
                synchronized( this ) {
                    active--;
                }
            }
        }
    }

    private static class Entry implements Comparable<Entry> {
        final Job job;
        final int priority;
        final long sequence;

        Entry( Job job, int priority, long sequence ) {
            this.job = job;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo( Entry o ) {
            if( priority != o.priority ) {
                return Integer.compare(priority, o.priority);
            }
            return Long.compare(sequence, o.sequence);
        }
    }
}
