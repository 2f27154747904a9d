/*
 * Keeps a container of entities that carry both a BodyPosition and an AnimationConfig, and each
 * frame pushes their body-position transition, sampled at the session time, into the character rig
 * of their model. The transition's rotation quaternion carries one value per layer followed by one
 * per mix, and its position vector carries one playback time per layer. initialize must run before
 * onEnable starts the container. update first applies container changes and then steps each mob.
 * Rigs are looked up lazily from ModelViewState, so a mob whose model is not loaded yet simply
 * retries on the next frame.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Spatial;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.crig.CharacterRig;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.crig.es.MixConfig;
import com.simsilica.crig.jme.AnimComposerRig;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.TransitionBuffer;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Drives the animation rigs of characters from their body position
 *  transitions.
 */
public class CharacterAnimationState extends BaseAppState {


    static Logger log = LoggerFactory.getLogger(CharacterAnimationState.class);
     
    private EntityData ed;

    private TimeSource timeSource;
     
    private CharacterContainer characters;

    public CharacterAnimationState() {
    }

    @Override
    protected void initialize(Application app) {
        // Both session lookups pass true, so getState fails instead of returning null when
        // GameSessionState is not attached.
        this.ed = getState(GameSessionState.class, true).getEntityData();
        this.timeSource = getState(GameSessionState.class, true).getTimeSource();
        
        // The container only starts receiving entities when onEnable calls start, and onDisable
        // stops it again.
        this.characters = new CharacterContainer(ed);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        characters.start();
    }
    
    @Override
    public void update( float tpf ) {
        // One time value per frame means every mob samples its buffer at the same instant.
        long time = timeSource.getTime();
        
        // Applying container changes first means mobs added this frame are animated right away,
        // and removed ones are already gone from getArray.
        characters.update();
        for( AnimatedMob mob : characters.getArray() ) {
            mob.update(time);
        }
    }

    @Override
    protected void onDisable() {
        characters.stop();
    }

    /**
     * Holds the animation state of one entity. It caches the last mix values applied so the rig
     * only receives mixes that changed.
     */
    private class AnimatedMob {
        
        private Entity animEntity;
        private AnimationConfig config;
        private BodyPosition bpos;
        private TransitionBuffer<ChildPositionTransition3d> buffer;
          
        /**
         * One slot per layer for the last applied time, and one slot per layer then per mix for
         * the last mix value, four slots in all.
         */
        private Vec3d times = new Vec3d();
        private Quatd mixes = new Quatd();  
        
        private Spatial model;
        private Spatial test;
        
        private CharacterRig rig; 
        
        public AnimatedMob( Entity animEntity ) {
            this.animEntity = animEntity;
            this.config = animEntity.get(AnimationConfig.class);
            this.bpos = animEntity.get(BodyPosition.class);
            // The body position is initialized before its buffer is read on the next line.
            this.bpos.initialize(animEntity.getId(), 12);
            this.buffer = bpos.getBuffer();
        }
        
        /**
         * Leaves rig null when the model is missing, and update calls this again on every frame
         * until the model appears.
         */
        protected void retrieveRig() {
        
                                
            // Get the character model that we are monitoring.
            model = getState(ModelViewState.class, true).getModel(config.getTarget());
            if( model == null ) {
                log.warn("Model not found for:" + config.getTarget());
                return;
            }
                       
            // Try to create a rig for it
            this.rig = AnimComposerRig.createRig(model);
        } 

        /**
         * Called through updateObject whenever the entity's AnimationConfig changes. The -1
         * markers make the next updateMixes treat every slot as changed, so the new layers and
         * mixes are sent again.
         */
        public void update( AnimationConfig config ) {
            this.config = config;
            
            // Reset our cached values to ensure the new animations
            // take
            times.set(-1, -1, -1);
            mixes.set(-1, -1, -1, -1);
        }
        
        public void update( long time ) {
        
            if( rig == null ) {
                retrieveRig(); 
                if( rig == null ) {
                    return; // nothing to do for now
                }            
            }
                
            // Returns null when the buffer has nothing for this time, and then the rig is left as
            // it was.
            ChildPositionTransition3d trans = buffer.getTransition(time);
            if( trans != null ) {
                
                // Send the mixes over first, then the times.
                Quatd quat = trans.getRotation(time, true);
                // Mixes are applied before the start check, so a transition with no start position
                // still updates mixes but skips the times.
                updateMixes(quat);
                                
                // Clean up the child position... if a start component differs
                // from the end component by more than 0.5 then snap it to the
                // end value so that the jump is not interpolated.
                Vec3d start = trans.getStartPosition();
                if( start == null ) {
                    return;
                }
                Vec3d end = trans.getEndPosition();
                for( int i = 0; i < 3; i++ ) {
                    double v1 = start.get(i);
                    double v2 = end.get(i);
                    // Example: start 0.9 and end 0.1 differ by 0.8, so start becomes 0.1 and that
                    // component holds at 0.1. Start 0.2 and end 0.5 differ by 0.3, so that
                    // component is interpolated as normal.
                    if( v1 != v2 && Math.abs(v2-v1) > 0.5 ) {
                        start.set(i, v2);
                    }
                }
                                
                Vec3d pos = trans.getPosition(time, true);
                updateTimes(pos);
            }
        }

        /**
         * Layers read quaternion components from index 0 onward, and mixes continue from the next
         * index. With two layers and one mix, components 0 and 1 choose layer actions, component 2
         * is the mix weight, and component 3 is unused. A changed layer value is turned into an
         * action name, while a changed mix value goes straight to setMix.
         */
        protected void updateMixes( Quatd q ) {
        
            int mixIndex = 0;
            for( LayerConfig layer : config.getLayers() ) {
                double val = q.get(mixIndex);
                if( mixes.get(mixIndex) != val ) {
                    mixes.set(mixIndex, val);
                    
                    String action = layer.getAction(val);
                    if( log.isDebugEnabled() ) {
                        log.debug("Setting layer action:" + action);
                    } 
                    rig.setLayerAction(layer.getLayer(), action);
                }                
                mixIndex++;
            }
            for( MixConfig mix : config.getMixes() ) {            
                double val = q.get(mixIndex);
                if( mixes.get(mixIndex) != val ) {
                    mixes.set(mixIndex, val);
                    
                    String action = mix.getBlendName();
                    rig.setMix(action, val);
                }
                mixIndex++;
            }
        }
        
        /**
         * Unlike the mixes, each layer time is sent to the rig on every call, with no comparison
         * against the cache.
         */
        protected void updateTimes( Vec3d v ) {
        
            int layerIndex = 0;
            for( LayerConfig layer : config.getLayers() ) {
                double val = v.get(layerIndex);   
                
                rig.getTime(layer.getLayer());
                                
                times.set(layerIndex, val);
                rig.setTime(layer.getLayer(), val);
                layerIndex++;
            }
        }
    } 

    /**
     * Its entities are those that have both a BodyPosition and an AnimationConfig.
     */
    private class CharacterContainer extends EntityContainer<AnimatedMob> {

        public CharacterContainer( EntityData ed ) {
            super( ed, BodyPosition.class, AnimationConfig.class );
        }
                
        @Override
        public AnimatedMob[] getArray() {
            return super.getArray();
        }

        @Override
        protected AnimatedMob addObject( Entity e ) {
            AnimatedMob am = new AnimatedMob(e);
            log.info("addObject(" + e.getId() + ")");
            // Running updateObject right away gives a new mob the same config reset that a later
            // config change would.
            updateObject(am, e);
            return am;
        }

        @Override
        protected void updateObject( AnimatedMob object, Entity e ) {
            log.info("updateObject(" + e.getId() + ")");
            object.update(e.get(AnimationConfig.class));
        }

        @Override
        protected void removeObject( AnimatedMob object, Entity e ) {
            // Only logs. The mob's rig and model are left untouched.
            log.info("removeObject(" + e.getId() + ")");
        }
    }   
}
