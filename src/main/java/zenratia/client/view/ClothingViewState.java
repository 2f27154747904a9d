/*
 * Listens to ModelViewState model events and keeps one ClothingView per entity whose shape name
 * carries appearance add-ons. Each view owns a CharacterDecorator. Changes to the spatial or shape
 * name are flagged, then handed to the decorator in a worker step. The decorator is applied on the
 * worker while the spatial is detached from the scene, and in the job's render-thread step
 * otherwise. Calls that come off the render thread are detected by comparing against the thread
 * that ran initialize, which is why the index is a concurrent map.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.client.GameSessionState;
import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.net.GameSession;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Watches for models whose shape names have 'fab', 'sc' or 'hc' add-ons
 *  and applies them to the model as clothing.
 *  
 *  This state makes sure that clothing is handled consistently in all
 *  views.
 */
public class ClothingViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingViewState.class);

    private GameSession session;
    private Thread renderThread;
    private JobState workers;
    private AssetManager assets;
    private ModelObserver modelObserver = new ModelObserver();
    
    /**
     * An entry is only created for a shape with appearance add-ons. It is then kept across updates
     * so later shapes can remove clothing, until the model is released.
     */
    private ConcurrentHashMap<EntityId, ClothingView> viewIndex
            = new ConcurrentHashMap<>();  
    
    protected void updateClothing( EntityId id, Spatial spatial, ShapeName shapeName ) {
    
        ClothingView view = viewIndex.get(id);
        if( view == null ) {
        
            // Bail if we don't really have clothing stuff.
            // Only do this when we're creating a new view; an existing
            // view may need to remove clothing it previously applied.
            if( !hasAppearanceStuff(shapeName) ) { 
                return;
            }
        }
        
        log.info("updateClothing(" + id + ", " + shapeName + ")");        
        if( view == null ) {
            log.info("creating new view");        
            view = new ClothingView(id, spatial, shapeName);
            viewIndex.put(id, view);
        } else if( view != null ) {
            log.info("using existing view");
            view.update(spatial, shapeName);
        }
        // Does nothing when neither the spatial nor the shape name changed.
        view.validate();
    }
    
    protected void releaseClothing( EntityId id, Spatial spatial ) {
        // Removing first means a later model for the same id builds a fresh view.
        ClothingView view = viewIndex.remove(id);
        if( view != null ) {
            log.info("releaseClothing(" + id + ")");
            view.release();
        }
    }

    /**
     * Only each add-on's type is checked. A shape name with no add-ons, or with only other types,
     * returns false.
     */
    protected boolean hasAppearanceStuff( ShapeName shapeName ) {
        for( ShapeName addOn : shapeName.getAddOns() ) {
            // Only appearance add-ons count
            if( "fab".equals(addOn.getType()) ) {
                return true;
            } else if( "sc".equals(addOn.getType()) ) {
                return true;
            } else if( "hc".equals(addOn.getType()) ) {
                return true;
            }
        }
        
        return false;
    }
    
    protected boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }
    
    @Override
    protected void initialize( Application app ) {
        // initialize runs on the render thread, so this thread is treated as the render thread
        // from here on.
        this.renderThread = Thread.currentThread();
        this.session = getState(GameSessionState.class, true).getGameSession();
        this.workers = getState(JobState.class, true);
        this.assets = getApplication().getAssetManager();
        getState(ModelViewState.class, true).addModelViewListener(modelObserver);
    }
 
    @Override
    protected void cleanup( Application app ) {
        // The listener is only removed if ModelViewState is still attached.
        if( getState(ModelViewState.class) != null ) {
            getState(ModelViewState.class).removeModelViewListener(modelObserver);
        }
    }
    
    @Override
    protected void onEnable() {
    }
    
    @Override
    protected void onDisable() {        
    }

    private class ClothingView implements Job {
        private EntityId entityId;
        /**
         * Written by the calling thread and read by the worker, hence volatile.
         */
        private volatile Spatial spatial;
        private volatile ShapeName shapeName;
        private CharacterDecorator decorator;
        // Set on the render thread and cleared by the worker, which clears a flag before it reads
        // the value, so a value set meanwhile is applied by the next job.
        private volatile boolean updateSpatial;
        private volatile boolean updateShapeName;
        private boolean queued;
    
        public ClothingView( EntityId entityId, Spatial spatial, ShapeName shapeName ) {
            log.info("ClothingView(" + spatial + ", " + shapeName + ")");
            this.entityId = entityId;
            this.spatial = spatial;
            this.shapeName = shapeName;
            this.decorator = CharacterDecorators.standardDecorators(assets, id -> session.getCellArray(id));
            this.updateSpatial = true;
            this.updateShapeName = true;
        }
        
        /**
         * True while a changed value has not yet been handed to the decorator.
         */
        public boolean isInvalid() {
            return updateSpatial || updateShapeName;
        }
        
        public void validate() {
            log.info("validate():" + entityId);
            if( !isInvalid() ) {
                return;
            }
            
            // Off the render thread, the worker step runs inline. If the spatial is detached, the
            // update step runs here as well and no job is queued. Otherwise a job is still queued
            // so the attached spatial is changed on the render thread.
            if( !isRenderThread() ) {
                log.info("Already on a background thread:" + entityId);
                // Safe to do the worker part directly
                runOnWorker();
                if( spatial.getParent() == null ) {
                    log.info("Not attached yet:" + entityId);
                    // Not attached, so the update part can be run directly too
                    runOnUpdate();
                    return;
                }
            }

            // On the render thread the whole job goes to the workers, which run runOnWorker and
            // then runOnUpdate.
            workers.execute(this, -1);
        }
        
        public void update( Spatial spatial, ShapeName shapeName ) {
            log.info("update(" + spatial + ", " + shapeName + ")");
            // The spatial is compared by identity and the shape name by equals.
            if( this.spatial != spatial ) {
                log.info("*** spatial has changed");
                this.spatial = spatial;
                updateSpatial = true;
            }
            if( !Objects.equals(shapeName, this.shapeName) ) {
                log.info("*** shapeName has changed");
                this.shapeName = shapeName;
                updateShapeName = true;
            }
        }

        public void release() {
        }
        
        @Override
        public void runOnWorker() {
            if( updateSpatial ) {
                updateSpatial = false;
                decorator.setSpatial(spatial);
            }
            if( updateShapeName ) {
                updateShapeName = false;
                decorator.setShapeName(shapeName);
            }
            
            // Apply directly off the render thread only while the
            // spatial is not attached to the scene.
            if( spatial.getParent() == null ) {
                decorator.apply();
            }
        }

        @Override
        public double runOnUpdate() {
            double work = 0;
            // Reports 0.1 work when apply did something and 0 when it did not.
            if( decorator.apply() ) {
                work += 0.1;
            }
            return work; 
        }            
    }

    private class ModelObserver extends AbstractModelViewListener {

        @Override
        public void modelCreated( ModelInfo info ) {
            // Creation and update take the same path, so an existing view is updated and a missing
            // one is created if needed.
            updateClothing(info.entityId, info.spatial, info.shapeName);
        }
 
        @Override
        public void modelUpdated( ModelInfo info ) {
            updateClothing(info.entityId, info.spatial, info.shapeName);
        }
 
        @Override
        public void modelReleased( ModelInfo info ) {
            releaseClothing(info.entityId, info.spatial);
        }
        
    }    
}
