package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.concurrent.ConcurrentHashMap;

import zenratia.assembly.AssemblyShape;
import zenratia.assembly.MixControl;
import zenratia.client.GameSessionState;
import zenratia.es.Morph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Applies Morph components to the MixControls of assembly models.
 */
public class MorphViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MorphViewState.class);

    private EntityData ed;

    private JobState workers;
    private Thread renderThread;

    private ModelObserver modelObserver = new ModelObserver();

    /**
     * Written from model callbacks that may not run on the render thread; views is read every
     * frame on the render thread.
     */
    private ConcurrentHashMap<EntityId, MorphView> viewIndex = new ConcurrentHashMap<>();
    private SafeArrayList<MorphView> views = new SafeArrayList<>(MorphView.class);

    public MorphViewState() {
    }

    @Override
    protected void initialize( Application app ) {
        this.renderThread = Thread.currentThread();

        this.ed = getState(GameSessionState.class).getEntityData();

        this.workers = getState("priorityWorkers", JobState.class, true);

        // Setup our model observer
        getState(ModelViewState.class, true).addModelViewListener(modelObserver);
    }

    @Override
    protected void cleanup( Application app ) {
        if( getState(ModelViewState.class) != null ) {
            getState(ModelViewState.class).removeModelViewListener(modelObserver);
        }
        for( MorphView view : viewIndex.values() ) {
            view.release();
        }
    }

    @Override
    protected void onEnable() {
    }

    public void update( float tpf ) {
        // Views are added and removed on the render thread; reading the array snapshot keeps the
        // loop fine if release runs during it.
        for( MorphView view : views.getArray() ) {
            view.update();
        }
    }

    @Override
    protected void onDisable() {
    }

    protected boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /**
     *  Watches for model changes and creates MorphView instances
     *  for assembly models.
     */
    private class ModelObserver extends AbstractModelViewListener {

        @Override
        public void modelCreated( ModelInfo info ) {
            modelUpdated(info);
        }

        @Override
        public void modelUpdated( ModelInfo info ) {
            MorphView view = viewIndex.get(info.entityId);

            if( log.isDebugEnabled() ) {
                log.debug("modelUpdated(" + info + ") view:" + view);
            }

            // Only assembly shapes get a view; a model that later stops being an assembly keeps
            // the view it already has.
            if( view == null && !(info.shape instanceof AssemblyShape) ) {
                return;
            }

            if( view == null ) {
                view = new MorphView(info);
                // Put in the index right away, before acquire runs, so a second update queued
                // before it reuses this view.
                viewIndex.put(info.entityId, view);
                if( isRenderThread() ) {
                    view.acquire();
                } else {
                    // views is only changed on the render thread, so calls from other threads are
                    // queued.
                    getApplication().enqueue(view::acquire);
                }
            } else {
                view.updateInfo(info);
            }
            view.validate();
        }

        @Override
        public void modelReleased( ModelInfo info ) {
            // Out of the index at once, so a model made again before the release runs gets a
            // view of its own.
            MorphView view = viewIndex.remove(info.entityId);
            if( view == null ) {
                return;
            }
            if( isRenderThread() ) {
                view.release();
            } else {
                getApplication().enqueue(view::release);
            }
        }
    }

    /**
     *  Tracks one or more morphs on an model and applies their values as the model change.
     */
    private class MorphView implements Job {

        private ModelInfo info;
        private EntitySet morphs;

        private MixControl mix;
        private volatile boolean mixChanged;

        public MorphView( ModelInfo info ) {
            if( log.isDebugEnabled() ) {
                log.debug("MorphView(" + info + ")");
            }
            this.info = info;
            // Tracks only Morph entities that point at this model.
            morphs = ed.getEntities(Morph.filter(info.entityId), Morph.class);
            updateInfo(info);
        }

        public void update() {
            boolean changes = morphs.applyChanges();
            if( mixChanged ) {
                // A new mix starts at its resting values, so every morph the model has goes on it.
                mixChanged = false;
                for( Entity e : morphs ) {
                    apply(e.get(Morph.class));
                }
            } else if( changes ) {
                // Removed morphs are ignored; the mix keeps its last value.
                for( Entity e : morphs.getAddedEntities() ) {
                    apply(e.get(Morph.class));
                }
                for( Entity e : morphs.getChangedEntities() ) {
                    apply(e.get(Morph.class));
                }
            }
        }

        protected void apply( Morph morph ) {
            if( mix != null ) {
                mix.setMix(morph.getVerbString(ed), morph.getMix());
            }
        }

        @Override
        public void runOnWorker() {
        }

        @Override
        public double runOnUpdate() {
            // If we ever have to throttle this one then
            // we can actually track the work to do.
            double work = 0;
            return work;
        }

        public void updateInfo( ModelInfo info ) {
            // The mix is null when the spatial has no MixControl, and apply then does nothing.
            // Expects spatial to be set already.
            mix = info.spatial.getControl(MixControl.class);
            mixChanged = true;
        }

        public void validate() {
        }

        public void acquire() {

            views.add(this);
        }

        public void release() {
            if( log.isDebugEnabled() ) {
                log.debug("   release():" + info);
            }
            morphs.release();
            // modelReleased has already taken this view out of the index; the entry may since
            // be a newer view of the same model.
            viewIndex.remove(this.info.entityId, this);
            views.remove(this);
        }
    }
}
