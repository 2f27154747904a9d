/*
 * Drives BackgroundRetrieverState through a JobState on a jME application that is never started,
 * calling the state manager's update by hand in place of frames. The first test holds the pool's
 * only worker so that two queries for one key wait together, then checks that the value was
 * fetched once, off the test thread, and handed to both callbacks on the test thread, only during
 * updates. The second test swaps the pool for a list and runs each submitted job by hand: a key
 * submitted twice gives two jobs, yet each callback fires once.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.jme3.app.LegacyApplication;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.simsilica.es.EntityData;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

/**
 * Retrievals run on the worker pool, their callbacks on the thread that updates the
 * application, and requests waiting together share one retrieval.
 */
public class BackgroundRetrieverStateTest {

    @Test
    public void callbacksRunOnTheUpdateThreadAndShareOneRetrieval() throws Exception {
        // The retriever below is given the same pool name.
        JobState jobs = new JobState("regularWorkers", 1, 1);
        BackgroundRetrieverState retriever = new BackgroundRetrieverState("regularWorkers");
        AppStateManager states = attach(jobs, retriever);

        // Hold the single worker so both requests queue up before the retrieval runs
        CountDownLatch release = new CountDownLatch(1);
        jobs.execute(new Job() {
            public void runOnWorker() {
                try {
                    release.await();
                } catch( InterruptedException e ) {
                    throw new RuntimeException(e);
                }
            }
            public double runOnUpdate() {
                return 0;
            }
        });

        AtomicInteger retrievals = new AtomicInteger();
        List<Thread> retrievedOn = new CopyOnWriteArrayList<>();
        // Counts its calls and records the thread of each, so the test can tell how many
        // retrievals ran and where.
        Supplier<String> query = () -> {
            retrievals.incrementAndGet();
            retrievedOn.add(Thread.currentThread());
            return "value";
        };
        List<String> results = new CopyOnWriteArrayList<>();
        List<Thread> calledOn = new CopyOnWriteArrayList<>();
        retriever.query("key", query, v -> { results.add(v); calledOn.add(Thread.currentThread()); });
        retriever.query("key", query, v -> { results.add(v); calledOn.add(Thread.currentThread()); });
        // Only now can the worker reach the retrieval, after both queries are already waiting on
        // the same key.
        release.countDown();

        // Polls for up to 5 s. Each pass first waits without an update and checks that no result
        // arrived, then updates once so that pending callbacks can be delivered.
        long end = System.currentTimeMillis() + 5000;
        while( results.size() < 2 && System.currentTimeMillis() < end ) {
            Thread.sleep(10);
            // Nothing is delivered except during an update
            int before = results.size();
            Thread.sleep(20);
            assertEquals(before, results.size());
            states.update(0.016f);
        }

        assertEquals(List.of("value", "value"), results);
        // A single retrieval served both requests.
        assertEquals(1, retrievals.get());
        // The retrieval ran on a worker, not on the test thread that stands in for the update
        // thread.
        assertNotEquals(Thread.currentThread(), retrievedOn.get(0));
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), calledOn);
        // The update after the detach is where the state manager cleans up the detached pool.
        states.detach(jobs);
        states.update(0.016f);
    }

    @Test
    public void aQueueSubmittedTwiceAnswersEachRequestOnce() throws Exception {
        // A pool that takes each submission as a separate run, run here one after the other
        List<Job> submitted = new ArrayList<>();
        // Overriding execute(Job, int) keeps the jobs in a list instead of running them. Each
        // submission that reaches the pool shows up as one entry.
        JobState jobs = new JobState("regularWorkers", 1, 1) {
            @Override
            public void execute( Job job, int priority ) {
                submitted.add(job);
            }
        };
        BackgroundRetrieverState retriever = new BackgroundRetrieverState("regularWorkers");
        AppStateManager states = attach(jobs, retriever);
        Supplier<String> query = () -> "value";
        List<String> results = new ArrayList<>();
        retriever.query("key", query, results::add);
        retriever.query("key", query, results::add);
        // Iterates over a copy, so the loop is unaffected if running a job adds to the list.
        for( Job job : List.copyOf(submitted) ) {
            job.runOnWorker();
            job.runOnUpdate();
        }
        // Two submissions, one per query, but two results, not four: across both runs each request
        // was answered once.
        assertEquals(2, submitted.size());
        assertEquals(List.of("value", "value"), results);
        states.detach(jobs);
        states.update(0.016f);
    }

    /** Attaches the states to an application whose session gives no entity data, and updates once. */
    private static AppStateManager attach( JobState jobs, BackgroundRetrieverState retriever ) {
        // The session's entity data is null, so the retriever is attached without any entity data.
        GameSessionState session = new GameSessionState(null, false) {
            @Override
            public EntityData getEntityData() {
                return null;
            }
        };
        AppStateManager states = new TestApp(session).getStateManager();
        states.attach(jobs);
        states.attach(retriever);
        // This first update initializes the newly attached states before any query is made.
        states.update(0.016f);
        return states;
    }

    /** An application that is never started; its state manager finds the session state. */
    private static class TestApp extends LegacyApplication {
        TestApp( GameSessionState session ) {
            // Lookups for GameSessionState get the given session, and every other type goes to the
            // normal lookup. States can therefore find the session without it being attached.
            stateManager = new AppStateManager(this) {
                @Override
                public <T extends AppState> T getState( Class<T> type, boolean failOnMiss ) {
                    if( type == GameSessionState.class ) {
                        return type.cast(session);
                    }
                    return super.getState(type, failOnMiss);
                }
            };
        }
    }
}
