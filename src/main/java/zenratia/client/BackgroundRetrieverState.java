/*
 * Hands EntityData reads to a worker pool and delivers each result through callbacks run in the
 * job's update step. Requests are grouped by what they read: components by entity and type,
 * strings by id, and caller queries by key plus supplier instance, each group one RetrievalQueue
 * held weakly in a Guava cache. A queue gathers callbacks and submits itself to the JobState. On
 * the worker it swaps the gathered list aside and runs its supplier once for the whole batch. On
 * update it answers the batch and resubmits if more callbacks arrived meanwhile.
 */
package zenratia.client;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the distribution of data retrievals onto other
 *  threads.  Use of this class allows the EntityData methods
 *  like getComponent() to always be called from the render
 *  thread for thread consistency... but still allow for
 *  asynchronous retrieval of data.  The callback is called
 *  from the render thread.
 *  <p>
 *  Thread pool id can be specified during construction to have
 *  the requests carried out on a specific thread pool.
 */
public class BackgroundRetrieverState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BackgroundRetrieverState.class);

    /**
     * Name of the JobState to use; null selects the default JobState in initialize.
     */
    private String poolId;

    /**
     * Both are set only in initialize, so requests need this state initialized first: enqueueing
     * uses workers and the suppliers read ed when they run.
     */
    private JobState workers;
    private EntityData ed;
    /**
     * Weak values let the cache drop a queue once nothing else holds it; a later equal request
     * then loads a fresh queue with no remembered value.
     */
    private LoadingCache<ComponentKey, RetrievalQueue> componentQueues;
    private LoadingCache<Integer, RetrievalQueue> stringQueues;
    private LoadingCache<QueryKey, RetrievalQueue> queryQueues;

    public BackgroundRetrieverState( String poolId ) {
        this.poolId = poolId;

        componentQueues = CacheBuilder.newBuilder()
                .weakValues()
                .build(new CacheLoader<ComponentKey, RetrievalQueue>() {
                        public RetrievalQueue load( final ComponentKey key ) {
                            // The lambda captures the key, so the lookup repeats on every worker
                            // run instead of being fixed at load time.
                            return ( new RetrievalQueue(() -> ed.getComponent( key.entityId, key.componentType )) );
                        }
                    });

        stringQueues = CacheBuilder.newBuilder()
                .weakValues()
                .build(new CacheLoader<Integer, RetrievalQueue>() {
                        public RetrievalQueue load( final Integer key ) {
                            return ( new RetrievalQueue(() -> ed.getStrings().getString(key)) );
                        }
                    });

        queryQueues = CacheBuilder.newBuilder()
                .weakValues()
                .build(new CacheLoader<QueryKey, RetrievalQueue>() {
                        public RetrievalQueue load( final QueryKey key ) {
                            return ( new RetrievalQueue(key.query) );
                        }
                    });

    }

    /**
     * Always fetches again: unlike getString, a value from an earlier run is never handed out
     * directly.
     */
    public <T extends EntityComponent> void getComponent( EntityId entityId, Class<T> type, Consumer<T> callback ) {

        RetrievalQueue queue = componentQueues.getUnchecked(new ComponentKey(entityId, type));
        queue.addCallback(callback);
    }

    public void getString( Integer id, Consumer<String> callback ) {
        RetrievalQueue queue = stringQueues.getUnchecked(id);
        // pumpCallback answers at once, on the caller's thread, from the last string this queue
        // retrieved; otherwise it waits for a worker run.
        queue.pumpCallback(callback);
    }

    /**
     * Requests share a queue only with an equal key and the same supplier instance; a new lambda
     * per call makes a separate queue.
     */
    public <T> void query( Object key, Supplier<T> query, Consumer<T> callback ) {
        RetrievalQueue queue = queryQueues.getUnchecked(new QueryKey(key, query));
        queue.addCallback(callback);
    }

    @Override
    protected void initialize( Application app ) {
        this.ed = getState( GameSessionState.class ).getEntityData();
        if( poolId != null ) {
            // The true flag makes getState fail when no such JobState is attached.
            workers = getState( poolId, JobState.class, true );
        } else {
            workers = getState( JobState.class, true );
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    /**
     * Guards callbacks with its own monitor; respondTo and value carry one batch from the worker
     * run to the update run.
     */
    private class RetrievalQueue implements Job {

        private Supplier supplier;

        private List<Consumer> callbacks = new ArrayList<>();
        private List<Consumer> respondTo = null;
        /**
         * Volatile because the worker thread writes it and the update and calling threads read it.
         */
        private volatile Object value;

        public RetrievalQueue( Supplier supplier ) {
            this.supplier = supplier;
        }

        /**
         * Called after each added callback and after each update run; with an empty list nothing
         * is submitted, so an answered queue goes idle.
         */
        protected synchronized void enqueueIfNeeded() {
            if( callbacks.isEmpty() ) {
                return;
            }

            workers.execute(this, 0);
        }

        public synchronized void addCallback( Consumer callback ) {
            callbacks.add(callback);
            enqueueIfNeeded();
        }

        public synchronized void pumpCallback( Consumer callback ) {
            // Null means no run has finished yet or the supplier returned null; both fall through
            // to a fresh retrieval.
            if( value != null ) {
                callback.accept(value);
            } else {
                addCallback(callback);
            }
        }

        @Override
        public void runOnWorker() {
            synchronized( this ) {
                if( callbacks.isEmpty() ) {
                    return;
                }
                // Swap out the callbacks for a new one so that if new
                // requests come in while we try to flush, they don't get
                // responded to too early
                respondTo = callbacks;
                callbacks = new ArrayList<>();
            }
            // Runs outside the lock so callbacks added during a slow read land in the fresh list
            // and wait for the next run.
            value = supplier.get();
        }

        @Override
        public double runOnUpdate() {
            // Reports 0.1 per answered callback: three callbacks return 0.3, an empty run 0.
            double work = 0;
            if( respondTo != null ) {
                for( Consumer callback : respondTo ) {
                    callback.accept(value);
                    work += 0.1;
                }
                // Answered: a later run that finds no callbacks has nothing to hand out
                respondTo = null;
            }

            // If any more requests came in then we need to kick ourselves
            // back into the worker queue to satisfy them
            enqueueIfNeeded();

            return work;
        }

    }

    /**
     * Equal entity id and the exact same component class make two requests share one queue.
     */
    private static class ComponentKey {

        private EntityId entityId;
        private Class<? extends EntityComponent> componentType;

        public ComponentKey( EntityId entityId, Class<? extends EntityComponent> componentType ) {
            this.entityId = entityId;
            this.componentType = componentType;
        }

        @Override
        public boolean equals( Object o ) {
            if( o == this ) {
                return true;
            } else if( o == null || o.getClass() != getClass() ) {
                return false;
            }
            ComponentKey other = (ComponentKey)o;
            if( !Objects.equals(this.entityId, other.entityId) ) {
                return false;
            } else if( this.componentType != other.componentType ) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityId, componentType);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityId", entityId)
                .add("componentType", componentType)
                .toString();
        }
    }

    private static class QueryKey {
        private Object key;
        private Supplier query;

        public QueryKey( Object key, Supplier query ) {
            this.key = key;
            this.query = query;
        }

        @Override
        public boolean equals( Object o ) {
            if( o == this ) {
                return true;
            } else if( o == null || o.getClass() != getClass() ) {
                return false;
            }
            QueryKey other = (QueryKey)o;
            if( !Objects.equals(this.key, other.key) ) {
                return false;
            } else if( this.query != other.query ) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, query);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("key", key)
                .add("query", query)
                .toString();
        }
    }
}
