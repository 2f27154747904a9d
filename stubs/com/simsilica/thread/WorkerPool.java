// Stand-in for the threading library's worker pool: prioritized jobs on worker threads, finished in update().
package com.simsilica.thread;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A fixed number of daemon threads running queued jobs' runOnWorker(), lowest
 *  priority value first and in submission order among equals.  Finished jobs wait
 *  for update(), which runs their runOnUpdate() until the given work budget is
 *  spent.  A job counts as active from the moment a worker takes it until its
 *  runOnUpdate() has returned.  A job is never queued twice nor run twice at once:
 *  executing a queued job only raises its priority if the new one is more urgent,
 *  and executing an active job queues it again once it has finished.
 */
public class WorkerPool {

    static Logger log = LoggerFactory.getLogger(WorkerPool.class);

    private final String name;
    private final Thread[] threads;
    private final PriorityQueue<Entry> queue = new PriorityQueue<>();
    private final ConcurrentLinkedQueue<Job> done = new ConcurrentLinkedQueue<>();
    private final Map<Job, Entry> queued = new IdentityHashMap<>();
    private final Map<Job, Integer> active = new IdentityHashMap<>();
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
        if( active.containsKey(job) ) {
            // Run again after it finishes, at the most urgent priority asked for
            Integer p = active.get(job);
            active.put(job, p == null ? priority : Math.min(p, priority));
            return;
        }
        Entry existing = queued.get(job);
        if( existing != null ) {
            if( existing.priority <= priority ) {
                return;
            }
            queue.remove(existing);
        }
        Entry e = new Entry(job, priority, nextSequence++);
        queued.put(job, e);
        queue.add(e);
        notify();
    }

    /**
     *  Removes the job from the queue if no worker has taken it yet.  Returns true if
     *  it was removed.
     */
    public synchronized boolean cancel( Job job ) {
        Entry e = queued.remove(job);
        return e != null && queue.remove(e);
    }

    public synchronized int getQueuedJobCount() {
        return queue.size();
    }

    public synchronized int getActiveJobCount() {
        return active.size();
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
                finished(job);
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
            queued.clear();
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
                queued.remove(job);
                active.put(job, null);
            }
            try {
                job.runOnWorker();
                done.add(job);
            } catch( Throwable t ) {
                log.error("Error running job:" + job, t);
                finished(job);
            }
        }
    }

    private synchronized void finished( Job job ) {
        Integer again = active.remove(job);
        if( again != null && !shutdown ) {
            execute(job, again);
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
