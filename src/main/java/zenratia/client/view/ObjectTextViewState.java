/*
 * Shows floating text above and around entity models: object names at each model's centre, plus
 * character names, player names, fading status text and debug text stacked on a shared per-entity
 * node at the model's top. Five entity containers, selected by the same spawn-position filter,
 * feed the text, while a sixth tracks the avatar's relationships to the shown characters and
 * decides which character names appear. Model-view callbacks are queued and applied at the start
 * of update, so model changes and container changes both happen in one place. Display toggles come
 * from blackboard settings and start or stop the matching containers while the state is enabled.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.BillboardControl;
import com.jme3.util.SafeArrayList;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.jme.AttachmentControl;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.SimTime;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.es.CharacterName;
import zenratia.es.CharacterRelationship;
import zenratia.es.DebugText;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Race;
import zenratia.es.StatusText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Fetches the object names from the various sources and 
 *  adds them to the appropriate nodes. 
 */
public class ObjectTextViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger( ObjectTextViewState.class );

    private static final ColorRGBA NAME_LABEL_COLOR = ColorRGBA.Cyan;
         
    private static final ColorRGBA NAME_SHADOW_COLOR = new ColorRGBA(0, 0, 0, 0.5f);

    private EntityData ed;
    private EntityId avatarId;
    private BackgroundRetrieverState retriever;
    private ModelViewState models;
    private ModelObserver modelObserver = new ModelObserver();
    /**
     * Filled by the model-view listener and drained at the top of update. The queue is
     * thread-safe, so the listener can add work from any thread while the scene changes happen
     * only in update.
     */
    private ConcurrentLinkedQueue<Runnable> updates = new ConcurrentLinkedQueue<>();
    private Camera cam;
    private SimTime time;
    /**
     * Shared map from "NPC:" plus the numeric entity id to the text other code should use for that
     * NPC. The map is held by ShellState; this state only puts and removes its own keys.
     */
    private Map<String,String> npcNameAliases;
    private RaceTypeIndex races;   
    
    /**
     * Each setter lambda is kept in a field so that cleanup can pass unwatch the same instance
     * that initialize passed to watch.
     */
    private Consumer<Boolean> objectNameSetter = b->setShowObjectNames(b);    
    private Consumer<Boolean> characterNameSetter = b->setShowCharacterNames(b);   
    private Consumer<Boolean> playerNameSetter = b->setShowPlayerNames(b);    
    private Consumer<Boolean> statusSetter = b->setShowStatusText(b);
    private Consumer<Boolean> debugSetter = b->setShowDebugText(b);    
    
    private ObjectNameContainer objectNames;
    private boolean showObjectNames;
    /**
     * The base label scale is 0.005, so a label whose preferred width is 200 units comes out 1.0
     * world unit wide before any distance scaling.
     */
    private float nameScale = 5f / 1000f;
    private float nameOffset = 0f;
    /**
     * Object names are fully opaque inside nameMinDist, fade linearly out to nameMaxDist, and are
     * culled beyond it.
     */
    private float nameMinDist = 1f;
    private float nameMaxDist = 5f;
    
    private CharacterNameContainer characterNames;
    private RelationshipContainer relationships; 
    /**
     * Unlike the other toggles, this flag does not start or stop a container. Character holders
     * keep running so that NPC aliases stay current, and only their labels come and go.
     */
    private boolean showCharacterNames = true;
    
    private ObjectTypeInfo playerType;
    private PlayerNameContainer playerNames;
    private boolean showPlayerNames = true;
    
    private StatusTextContainer  statuses;
    private boolean showStatusText = true;
    
    private DebugTextContainer debugText;
    private boolean showDebugText = false;
    
    /**
     * The map finds the shared view for an entity and the list is walked every frame. getTopText
     * keeps both in step by adding to them together.
     */
    private Map<EntityId,TopTextView> topViewIndex = new HashMap<>();
    private SafeArrayList<TopTextView> topViews = new SafeArrayList<>( TopTextView.class ); 
    /**
     * Status labels still fading. Each fader removes itself once its end time has passed, which is
     * safe while update walks the array snapshot.
     */
    private SafeArrayList<LabelFader> faders = new SafeArrayList<>( LabelFader.class );
    
    public ObjectTextViewState() {
    }
    
    /**
     * Shared pattern for the toggles: a repeated value does nothing, and while the state is
     * disabled or not yet initialized only the flag is stored, and onEnable later reads it.
     * Otherwise the container is started or stopped to match, and the isStarted checks keep a
     * start or stop from running twice.
     */
    public void setShowObjectNames( boolean b ) {
        if( showObjectNames == b ) {
            return;   
        }
        showObjectNames = b;
        if( objectNames == null || !isEnabled() ) {
            return;
        }
        if( b && !objectNames.isStarted() ) {
            objectNames.start();
        } else if( !b && objectNames.isStarted() ) {
            objectNames.stop();
        }       
    }
    
    /**
     * Each holder re-evaluates its label against the new flag. Visible holders add a label when
     * names are switched on and release it when names are switched off.
     */
    public void setShowCharacterNames( boolean b ) {
        if( showCharacterNames == b ) {
            return;   
        }
        showCharacterNames = b;
        if( characterNames == null || !isEnabled() ) {
            return;
        }
        // Need to detach/reattach named holders that would otherwise be
        // visible.        
        for( CharacterNameHolder h : characterNames.getArray() ) {
            h.resetVisibility();
        }
    }
    
    public void setShowPlayerNames( boolean b ) {
        if( showPlayerNames == b ) {
            return;   
        }
        showPlayerNames = b;
        if( playerNames == null || !isEnabled() ) {
            return;
        }
        if( b && !playerNames.isStarted() ) {
            playerNames.start();
        } else if( !b && playerNames.isStarted() ) {
            playerNames.stop();
        }       
    }
    
    public void setShowStatusText( boolean b ) {
        if( showStatusText == b ) {
            return;   
        }
        showStatusText = b;
        if( statuses == null || !isEnabled() ) {
            return;
        }
        if( b && !statuses.isStarted() ) {
            statuses.start();
        } else if( !b && statuses.isStarted() ) {
            statuses.stop();
        }       
    }
    
    public void setShowDebugText( boolean b ) {
        if( showDebugText == b ) {
            return;   
        }
        showDebugText = b;
        if( debugText == null || !isEnabled() ) {
            return;
        }
        if( b && !debugText.isStarted() ) {
            debugText.start();
        } else if( !b && debugText.isStarted() ) {
            debugText.stop();
        }       
    }
    
    @Override
    protected void initialize( Application app ) {
        // Every required dependency is fetched with the failOnMiss flag set, so a missing session,
        // retriever or model view fails here instead of later.
        GameSessionState sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.retriever = getState( BackgroundRetrieverState.class, true );
        this.models = getState( ModelViewState.class, true );
                
        this.objectNames = new ObjectNameContainer( ed ); 
        this.characterNames = new CharacterNameContainer( ed );
        this.relationships = new RelationshipContainer( ed );
        this.playerNames = new PlayerNameContainer( ed );
        this.statuses = new StatusTextContainer( ed );
        this.debugText = new DebugTextContainer( ed );
       
        this.cam = app.getCamera(); 
        this.time = getState( GameSystemsState.class, true ).getStepTime();
        this.npcNameAliases = getState( ShellState.class ).getNpcAliases();
        this.avatarId = sessionState.getGameSession().getAvatar();
        
        // Stream this into a race type index
        this.races = RaceTypeIndex.create( id->sessionState.getDataSession().getText(id), true );
        
        // Look for settings in the blackboard
        BlackboardState blackboard = getState( "global", BlackboardState.class, true );
        // All five settings keys drive the matching setShow* method, so the blackboard, not direct
        // calls, normally controls what is displayed.
        blackboard.watch( "settings.objectNames.enabled", objectNameSetter );
        blackboard.watch( "settings.characterNames.enabled", characterNameSetter );
        blackboard.watch( "settings.playerNames.enabled", playerNameSetter );
        blackboard.watch( "settings.statusText.enabled", statusSetter );
        blackboard.watch( "settings.debugText.enabled", debugSetter );
                
        // From here on, model creation and position-filter changes reach ModelObserver, which
        // queues model assignments and pushes the filter into the containers.
        getState(ModelViewState.class, true).addModelViewListener(modelObserver);
        
        // Type used by PlayerNameContainer to tell player characters apart from other named
        // entities. It must exist before onEnable starts that container.
        this.playerType = ObjectTypeInfo.create( "PlayerCharacter", ed );
    }

    @Override
    protected void cleanup( Application app ) {
        // ModelViewState may already have been detached during shutdown, so the listener is
        // removed only if the state is still present.
        if( getState( ModelViewState.class ) != null ) { 
            getState(ModelViewState.class).removeModelViewListener(modelObserver);
        }
        // The five watches registered in initialize are removed here.
        getState( "global", BlackboardState.class, true ).unwatch( "settings.objectNames.enabled", objectNameSetter );
        getState( "global", BlackboardState.class, true ).unwatch( "settings.characterNames.enabled", characterNameSetter );
        getState( "global", BlackboardState.class, true ).unwatch( "settings.playerNames.enabled", playerNameSetter );
        getState( "global", BlackboardState.class, true ).unwatch( "settings.statusText.enabled", statusSetter );
        getState( "global", BlackboardState.class, true ).unwatch( "settings.debugText.enabled", debugSetter );
    }

    @Override
    protected void onEnable() {
        // Containers whose flag is off stay stopped until their setter turns them on.
        if( showObjectNames ) {
            objectNames.start();
        }
        // Character names and relationships always run while enabled, because showCharacterNames
        // only affects labels, not the holders or the alias map.
        characterNames.start();
        relationships.start();
        if( showPlayerNames ) {
            playerNames.start();
        }        
        if( showStatusText ) {
            statuses.start();
        }        
        if( showDebugText ) {
            debugText.start();
        }        
    }

    public void update( float tpf ) {
 
        // Process any updates needed
        while( !updates.isEmpty() ) {
            // Applies the queued model assignments before any container update, so views created
            // this frame already see the newest models.
            Runnable update = updates.poll();
            update.run();
        }
        
        // Object name views are positioned and faded every frame because they follow the camera
        // distance, not just entity changes.
        if( showObjectNames ) {
            objectNames.update();
            for( ObjectNameView view : objectNames.getArray() ) {
                view.update(tpf);
            }
        }  
        // The filter update has to run after characterNames.update, because adding or removing
        // characters there changes which relationships must be watched. Running it this frame
        // avoids a one-frame lag.
        characterNames.update();
        relationships.updateFilter();
        relationships.update();
        if( showPlayerNames ) {
            playerNames.update();
        }        
        if( showStatusText ) {
            statuses.update();
        }        
        if( showDebugText ) {
            debugText.update();
        }        
        
        // Update all of the top text
        long frameTime = time.getTime();
        // Top views lay out and reposition after all containers have added or removed their labels
        // this frame. They use the sim step time so that the faders line up with the StatusText
        // start times.
        for( TopTextView view : topViews.getArray() ) {
            view.update(frameTime, tpf);
        }
        
        // Update all of the fading labels
        for( LabelFader f : faders.getArray() ) {
            f.update(frameTime);
        }
    }

    @Override
    protected void onDisable() {
        // Stops exactly the containers onEnable started, because the setters keep each flag and
        // its container's started state in step while enabled.
        if( showObjectNames ) {
            objectNames.stop();
        }
        characterNames.stop();
        relationships.stop();
        if( showPlayerNames ) {
            playerNames.stop();
        }        
        if( showStatusText ) {
            statuses.stop();
        }        
        if( showDebugText ) {
            debugText.stop();
        }        
    }
    
    /**
     * Called only from the drained update queue. Object name views and any existing top view
     * switch to the new model. Views created later read the current model from ModelViewState in
     * their constructors.
     */
    protected void setViewModel( EntityId id, Spatial model ) {
        objectNames.setModel(id, model);
        TopTextView top = topViewIndex.get(id);
        if( top != null ) {
            top.setSpatial(model);
        }
    }
 
    /**
     * With create false this only looks the view up and may return null. With create true the view
     * is made once per entity and registered in both the map and the per-frame list.
     */
    protected TopTextView getTopText( EntityId entityId, boolean create ) {
        TopTextView view = topViewIndex.get(entityId);
        if( create && view == null ) {
            view = new TopTextView(entityId);
            topViewIndex.put(entityId, view);
            topViews.add(view);
        }
        return view;
    }
    
    /**
     * Gives the distance from a bound's centre to its top. For example, a box centred at y=1 with
     * a y extent of 0.9 puts the text base at y=1.9. Any other volume type gets 0, so the text
     * sits at the centre.
     */
    public static float getTopOffset( BoundingVolume bv ) {
        if( bv instanceof BoundingBox ) {
            return ((BoundingBox)bv).getYExtent();
        }
        if( bv instanceof BoundingSphere ) {
            return ((BoundingSphere)bv).getRadius();
        }
        return 0;
    }

    /**
     *  Fetches the CharacterRelationship between the player and the
     *  specified target, if any.  The relationship is for the player's
     *  view of target.
     */
    public CharacterRelationship getPlayerRelationship( EntityId target ) {
        // Finds the relationship entity linking the avatar (source) to the target and returns its
        // component, or null when none exists.
        ComponentFilter<CharacterRelationship> filter = CharacterRelationship.linkFilter(avatarId, target);
        EntityId result = ed.findEntity( filter, CharacterRelationship.class );
        return result == null ? null : ed.getComponent(result, CharacterRelationship.class);
    }
 
    /**
     * Bridges model-view events into this state. Only creation schedules work, while update and
     * release are just traced, and the spawn-position filter is copied into the position-based
     * containers.
     */
    private class ModelObserver extends AbstractModelViewListener {
    
        @Override 
        public void modelCreated( ModelInfo info ) {
            if( log.isTraceEnabled() ) {
                log.trace("created:" + info);
            }
            EntityId id = info.entityId;
            Spatial model = info.spatial;
            // The id and spatial are copied into locals so that the queued runnable captures only
            // those values, not the ModelInfo object.
            updates.add( ()->setViewModel(id, model) );            
        }
        
        @Override 
        public void modelUpdated( ModelInfo info ) {
            if( log.isTraceEnabled() ) {
                log.trace("updated:" + info);
            }
        }
        
        @Override
        public void modelReleased( ModelInfo info ) {
            if( log.isTraceEnabled() ) {
                log.trace("released:" + info);
            }
        }


        @Override
        protected void onPositionFilterChange( ComponentFilter<SpawnPosition> filter ) {        
            // RelationshipContainer is left out because its filter is built from the set of
            // tracked characters, not from position.
            objectNames.setFilter(filter);
            characterNames.setFilter(filter);
            playerNames.setFilter(filter);
            statuses.setFilter(filter);
            debugText.setFilter(filter);
        }    
    }
    
    /**
     * Billboarded node that holds a single label inside a TopTextView. height feeds the stacking
     * in validate, and yOffset is the base the fader adds its rise to.
     */
    private class ViewLabel extends Node {
        private TopTextView parent;
        private Label label;
        private float height;
        private float yOffset = 0;
        
        public ViewLabel( TopTextView parent, String text, String elementId ) {
            super( "viewLabel:" + parent.entityId );
            this.parent = parent;
            // Layer 9 is read by Lemur's LayerComparator to order this label against other
            // transparent geometry.
            LayerComparator.setLayer(this, 9);
            this.label = new Label("", new ElementId(elementId));
            label.setQueueBucket(RenderQueue.Bucket.Transparent);
            label.setLocalScale(nameScale);
            attachChild(label);
            
            // Turns the label to face the camera each frame.
            addControl(new BillboardControl());
            
            updateText(text);
        }  
        
        /**
         *  Make sure the visible label is at the right offset based on 
         *  it's calculated preferred size.  We want the label to grow
         *  up rather than down since things like emoji can be taller
         *  than names.
         */
        protected void updateText( String s ) {
            Vector3f scale = label.getLocalScale();
            label.setText(s);  
            // The preferred size is in unscaled GUI units, so it is multiplied by the label's
            // scale to get world units. For example, a preferred size of 200x40 at scale 0.005
            // becomes 1.0x0.2.
            Vector3f pref = label.getPreferredSize().mult(scale);
            height = pref.y;
            // Lemur labels extend down and right from their origin, so moving left by half the
            // width centres the text, and moving up by the full height puts its bottom edge at the
            // node origin. The 1.0x0.2 example lands at (-0.5, 0.2, 0).
            label.setLocalTranslation(-pref.x * 0.5f, pref.y , 0);
        }
        
        public void release() {
            // Removing the label through its parent view also detaches it and marks the view for
            // re-layout.
            parent.remove(this);
        }
    }
    
    /**
     * Animates one status label over its lifetime: it rises with an accelerating curve and fades
     * during the second half, then releases itself.
     */
    private class LabelFader {
        private ViewLabel label;
        private long startTime;
        private long endTime;
        
        public LabelFader( ViewLabel label, long startTime, double duration ) {
            this.label = label;
            this.startTime = startTime;
            // The duration is converted into sim time units, so that endTime compares directly
            // with the frame times passed to update.
            this.endTime = startTime + time.toSimTime(duration);
        }        
        
        public void update( long frameTime ) {
            // Checking the end first means a finished label is released and never reaches the
            // division below.
            if( frameTime >= endTime ) {
                release();
                return;
            }
            // t is the fraction of the lifetime used so far. For example, start 1000, end 3000 and
            // frame 2500 give t = 0.75.
            double t = (double)(frameTime - startTime) / (endTime - startTime);
            float alpha = 1;
            if( t > 0.5 ) {
                // Fade out the last 1/2 of the duration
                alpha = (float)((1.0 - t) / 0.5);
                // With t = 0.75 the alpha is (1 - 0.75) / 0.5 = 0.5. The alpha is set only after
                // the halfway point, so the label keeps its original alpha before that.
                label.label.setAlpha(alpha);
            }
            
            // Scale it so it starts out slow and speeds up
            t = t * t * t;
            // Cubing t makes the rise accelerate. At t = 0.5 the label has risen 0.025, and at t =
            // 0.75 about 0.084, out of a total rise of 0.2 above its yOffset.
            label.setLocalTranslation(0, (float)(label.yOffset + t * 0.2), 0);            
        }
        
        public void release() {
            // The fader leaves the list first and then releases the label, which takes the label
            // out of its TopTextView and the scene.
            faders.remove(this);
            label.release();
        }
    }
    
    /**
     *  Holds a scene graph node that attaches to the 'top' of
     *  an object model and holds a list of labels that are
     *  quickly enumerated.
     */
    private class TopTextView {
        
        /**
         * The entity whose model this view follows. It also names the nodes and log output.
         */
        private EntityId entityId;           
            
        private Node topNode;
        private Spatial objectSpatial;
        private AttachmentPoint top;
        private int useCount = 0;
        
        private SafeArrayList<ViewLabel> staticLabels = new SafeArrayList<>( ViewLabel.class );
        private SafeArrayList<ViewLabel> dynamicLabels = new SafeArrayList<>( ViewLabel.class );
        
        /**
         * Set by any change to the labels or the model and cleared by validate, so layout and
         * attach work run at most once per change instead of every frame.
         */
        private boolean invalid = false;
        
        public TopTextView( EntityId entityId ) {
            if( log.isDebugEnabled() ) {
                log.debug("TopTextView(" + entityId + ")");
            }
            
            this.entityId = entityId;
            this.topNode = new Node( "top:" + entityId );
            // Initial offset only. Once a model is present, update overwrites the translation
            // every frame and applies nameOffset again.
            topNode.move(0, nameOffset, 0);
            
            // Picks up a model that already exists. Later models arrive through setViewModel.
            setSpatial(models.getModel(entityId));
        }
        
        /**
         * Static labels stack upward in the order they were added and keep their slots. They are
         * used for names and debug text.
         */
        public ViewLabel addStaticLabel( String text, String elementId ) {
            ViewLabel label = new ViewLabel(this, text, elementId);
            staticLabels.add(label);
            topNode.attachChild(label);
            invalid = true;
            return label;
        }
        
        /**
         * Dynamic labels are not stacked. They all share the offset above the last static label,
         * and their position is animated by a LabelFader.
         */
        public ViewLabel addDynamicLabel( String text, String elementId ) {
            ViewLabel label = new ViewLabel(this, text, elementId);
            dynamicLabels.add(label);
            topNode.attachChild(label);
            invalid = true;
            return label;
        }
        
        /**
         * Removing from both lists is harmless, because a label is in only one of them.
         */
        public void remove( ViewLabel label ) {
            staticLabels.remove(label);
            dynamicLabels.remove(label);
            
            // The released label is never shown again, so its node leaves topNode.
            label.removeFromParent();
            
            // No matter how many were added this will cause a
            // nice re-check. 
            invalid = true;
        }
        
        /**
         * Repeating the same spatial does nothing. A change marks the view invalid so that
         * validate can attach or detach the node, and the head.top attachment is looked up again
         * on the new model.
         */
        public void setSpatial( Spatial s ) {
            if( this.objectSpatial == s ) {
                return;
            }
        
            this.objectSpatial = s;
            invalid = true;
            
            if( s != null ) {                
                AttachmentControl attachments = s.getControl(AttachmentControl.class);
                // A model with no AttachmentControl has no head.top; its bounds place the text.
                this.top = attachments == null ? null : attachments.getAttachment("head.top");
            } else {
                this.top = null;
            }
        }
        
        /**
         *  If the view is marked as invalid then we'll go through
         *  our lists and layout the labels with the right y offsets
         *  and also attach/detach the scene graph nodes as appropriate.
         */
        protected void validate() {
            // Runs at the start of each update. Doing layout here means several label changes
            // within one frame cost only one pass.
            if( !invalid ) {
                return;
            }
            
            // Clear the flag right away
            invalid = false;
            
            boolean attach = objectSpatial != null;
            // The node is in the scene only when there is a model to follow and at least one label
            // to show. Otherwise it is detached, so empty or orphaned views draw nothing.
            if( staticLabels.isEmpty() && dynamicLabels.isEmpty() ) {
                attach = false;
            }
            
            if( attach ) {
                // For example, static labels with heights 0.2 and 0.15 get yOffset 0 and 0.2, and
                // any dynamic labels start at 0.35.
                float yBase = 0;
        
                // Layout the static ones first so they stay put
                for( ViewLabel label : staticLabels.getArray() ) {
                    label.yOffset = yBase;
                    label.setLocalTranslation(0, yBase, 0);
                    yBase += label.height;
                }
        
                // But even the dynamic ones get an offset
                for( ViewLabel label : dynamicLabels.getArray() ) {
                    label.yOffset = yBase;             
                }
            }
            
            // Only a change in the attach decision touches the scene graph, so repeated
            // validations do not attach twice.
            if( attach && topNode.getParent() == null ) {
                log.info("attaching:" + entityId);
                models.getObjectRoot().attachChild(topNode);
            } else if( !attach && topNode.getParent() != null ) {
                log.info("detaching:" + entityId);
                topNode.removeFromParent();
            }
        }   
        
        public void update( long frameTime, float tpf ) {
            // Layout must come first so that labels added this frame are stacked before the node
            // is positioned.
            validate();
            if( objectSpatial != null ) { 
                Vector3f v;
                if( top != null ) {                
                    top.update();
                    v = top.getTranslation().toVector3f();
                } else {                
                    // Without a head.top attachment, the top of the world bound is used instead:
                    // its centre raised by getTopOffset.
                    BoundingVolume bounds = objectSpatial.getWorldBound();
                    float yOffset = getTopOffset(bounds);
                    v = bounds.getCenter().add(0, yOffset, 0);
                }
                // setLocalTranslation replaces the position, so nameOffset has to be added again
                // afterwards or it would be lost.
                topNode.setLocalTranslation(v);
                topNode.move(0, nameOffset, 0);
            }            
        }
    }
    
    /**
     * Floating name for a plain object. The name is held on its own billboarded node at the
     * model's centre of mass, or at the centre of its bound, and it scales and fades with camera
     * distance.
     */
    private class ObjectNameView {
        private Entity entity;
        private ObjectName objectName;  
        private Label label;
        
        private Node centerNode;
        private Spatial objectSpatial;
        private AttachmentPoint centerOfMass;
                
        public ObjectNameView( Entity entity ) {
            if( log.isDebugEnabled() ) {
                log.debug("ObjectNameView(" + entity + ")");
            }
            
            this.entity = entity;
            this.label = new Label("", new ElementId("object.name.label"));
            label.setLocalScale(nameScale);
            // Object names use the Translucent bucket, while ViewLabels use Transparent.
            label.setQueueBucket(RenderQueue.Bucket.Translucent);
            this.centerNode = new Node( "name:" + entity.getId() );
            centerNode.attachChild(label);
            centerNode.addControl(new BillboardControl());
            
            // Attaches the name node straight away if the model already exists.
            setSpatial(models.getModel(entity.getId())); 
        }
        
        /**
         * An unchanged component does nothing. A new one starts an asynchronous text lookup by
         * name id, and the label is filled in when the retriever calls updateText. A null
         * component clears the text.
         */
        public void setObjectName( ObjectName objectName ) {
            if( Objects.equals(this.objectName, objectName) ) {
                return;
            }
            this.objectName = objectName;
            if( objectName != null ) { 
                retriever.getString(objectName.getNameId(), this::updateText);
            } else {
                label.setText("");
            }
        }
        
        public void setSpatial( Spatial s ) {
            if( this.objectSpatial == s ) {
                return;
            }
        
            this.objectSpatial = s;
            if( s != null ) {
                // The name node joins the object root only once a model exists, and it is placed
                // relative to that root.
                models.getObjectRoot().attachChild(centerNode);
                AttachmentControl attachments = s.getControl(AttachmentControl.class);
                this.centerOfMass = attachments == null ? null : attachments.getAttachment("com");
            } else {
                this.centerOfMass = null;
            }
        }
        
        /**
         * Callback for the retriever's name lookup. It sets the text and re-centres the label.
         */
        protected void updateText( String text ) {
            if( log.isTraceEnabled() ) {
                log.trace( objectName + "->" + text );
            }
            label.setText(text);
            Vector3f pref = label.getPreferredSize();
            // The label is centred on both axes at the node origin. For example, a preferred size
            // of 200x40 at scale 0.005 gives a translation of (-0.5, 0.1, 0).
            label.setLocalTranslation(-pref.x * 0.5f * nameScale, pref.y * 0.5f * nameScale, 0);
        }
        
        public void update( float tpf ) {
            if( objectSpatial != null ) { 
                Vector3f v;
                // The scale is reset before the new scale is applied below.
                centerNode.setLocalScale(1);
                if( centerOfMass != null ) {                
                    centerOfMass.update();
                    v = centerOfMass.getTranslation().toVector3f();
                } else {                
                    v = objectSpatial.getWorldBound().getCenter();
                }
                centerNode.setLocalTranslation(v);
                float dist = v.distance(cam.getLocation());
                // Scaling by half the distance cancels the perspective shrink, so the name keeps
                // roughly the same screen size. At 4 units away the node scale is 2.
                centerNode.setLocalScale(dist * 0.5f);
                // Only the label is culled, so the centre node keeps tracking the model and the
                // label reappears as soon as the camera comes within range.
                if( dist > nameMaxDist ) {
                    label.setCullHint(Spatial.CullHint.Always);
                } else {
                    label.setCullHint(Spatial.CullHint.Inherit);
                    float alpha;
                    if( dist < nameMinDist ) {
                        alpha = 1;
                    } else {
                        // With the defaults (min 1, max 5), a distance of 3 gives (5 - 3) / (5 -
                        // 1) = 0.5, and a distance of 0.5 gives full opacity.
                        alpha = (nameMaxDist - dist) / (nameMaxDist - nameMinDist);
                    }
                    label.setAlpha(alpha);
                }
            }
        }
        
        public void release() {
            centerNode.removeFromParent();
        }
    }
    
    /**
     * Tracks entities that have a spawn position, a shape and an object name, keeping one
     * ObjectNameView for each.
     */
    private class ObjectNameContainer extends EntityContainer<ObjectNameView> {
        public ObjectNameContainer( EntityData ed ) {
            super( ed, SpawnPosition.class, ShapeInfo.class, ObjectName.class );
        }
        
        // Make it visible to outer...
        @Override
        public void setFilter( ComponentFilter filter ) {
            // Overridden only to widen access, so that ModelObserver can pass the position filter
            // through.
            super.setFilter(filter);
        }
        
        /**
         * Routes a newly created model to the view for that entity, if the container is tracking
         * it.
         */
        public void setModel( EntityId entityId, Spatial model ) {
            ObjectNameView view = getObject(entityId);
            if( view != null ) {
                view.setSpatial(model);
            }
        }
 
        @Override
        public ObjectNameView[] getArray() {
            return super.getArray();
        }
            
        /**
         * The new view is run through updateObject right away, so that its name lookup starts at
         * creation instead of waiting for the first change.
         */
        @Override
        protected ObjectNameView addObject( Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("add ObjectNameView:" + e.getId());
            }
            ObjectNameView object = new ObjectNameView(e);
        
            updateObject(object, e);

            return object;
        }

        @Override
        protected void updateObject( ObjectNameView object, Entity e ) {
            object.setObjectName(e.get(ObjectName.class));
        }

        @Override
        protected void removeObject( ObjectNameView object, Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("remove ObjectNameView:" + e.getId());
            }
            object.release();
        }
    }

    /**
     * One per visible-range character. It holds the name label on the shared top view while the
     * avatar's relationship level is above zero, and it keeps the NPC alias map pointing at either
     * the real name or the race name.
     */
    private class CharacterNameHolder {
        private TopTextView top;
        private Entity entity;
        private String fullName;
        private String race;
        private String aliasKey;
        private ViewLabel label; 
        private boolean visible;
        
        /**
         * The race name and the avatar relationship are both fetched through the retriever, and
         * their callbacks arrive later. Until the relationship arrives, visible is false and no
         * label exists.
         */
        public CharacterNameHolder( TopTextView top, Entity entity ) {
            this.top = top;
            this.entity = entity;
            // For example, entity id 42 gives the alias key "NPC:42".
            this.aliasKey = "NPC:" + entity.getId().getId();
            this.fullName = entity.get(CharacterName.class).getFullName();      
            int raceId = entity.get(Race.class).getTypeId();
            retriever.getString(raceId, this::updateRace);
            
            // Fetch the relationship data
            retriever.query(this, 
                            ()->getPlayerRelationship(entity.getId()), 
                            this::updateRelationship);
        }
        
        /**
         * A relationship level of 1 or more makes the name visible, while level 0 or a missing
         * relationship hides it.
         */
        protected void updateRelationship( CharacterRelationship rel ) {            
            // Keep the NPC visible if they are at least minimally your 
            // acquaintance.
            log.info(entity.getId() + ".updateRelationship(" + rel + ")");
            setVisible(rel != null && rel.getLevel() > 0);
        }
        
        /**
         * Repeating the same value does nothing, so relationship updates at an unchanged
         * visibility do not rebuild the label.
         */
        public void setVisible( boolean b ) {
            if( visible == b ) {
                return;
            }
            visible = b;
            resetVisibility();
        }
        
        /**
         * Adds a static label when the character is visible and names are shown. Otherwise it
         * releases any existing label. The alias is refreshed in both cases, because visibility
         * decides which text the alias holds.
         */
        public void resetVisibility() {
            if( visible && showCharacterNames ) {
                label = top.addStaticLabel(fullName, "object.character.label");
            } else if( label != null ) { 
                label.release();
                label = null;
            }
            updateAlias();
        }
        
        /**
         * The full name is kept even while no label exists, so a label added later and the alias
         * both use the latest text.
         */
        public void updateText( String s ) {
            this.fullName = s;
            if( label != null ) {
                label.updateText(s);
            }
        }
        
        public void updateRace( String race ) {
            this.race = race;
            updateAlias();
        }
        
        /**
         * A visible character's alias is its full name. Otherwise it is the full name of its race
         * from the race index, or "Unknown" when the index has no entry for the race text.
         */
        protected void updateAlias() {
            if( visible ) {
                npcNameAliases.put(aliasKey, fullName);
            } else {
                RaceType type = races.getRace(race);
                if( type != null ) {
                    npcNameAliases.put(aliasKey, type.getFullName());
                } else {
                    npcNameAliases.put(aliasKey, "Unknown");
                }
            }
        } 
        
        /**
         * Takes this character's entry out of the shared alias map as well as its label from the
         * view.
         */
        public void release() {
            if( label != null ) {
                label.release();
            }
            npcNameAliases.remove(aliasKey);
        }    
    }
    
    /**
     * Tracks entities with a spawn position, a shape, a character name and a race. Each one is
     * also registered with RelationshipContainer, so that relationships to it are watched.
     */
    private class CharacterNameContainer extends EntityContainer<CharacterNameHolder> {
        public CharacterNameContainer( EntityData ed ) {
            super( ed, SpawnPosition.class, ShapeInfo.class, CharacterName.class, Race.class );
        }
        
        @Override
        public CharacterNameHolder[] getArray() {
            return super.getArray();
        }
        
        // Make it visible to outer...
        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }
 
        @Override
        protected CharacterNameHolder addObject( Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("add CharacterName:" + e.getId());
            }
            // The top view is shared with the player, status and debug text for the same entity,
            // so all of its labels stack together.
            TopTextView top = getTopText(e.getId(), true);
            relationships.addCharacter(e.getId());
        
            return new CharacterNameHolder(top, e);
        }

        @Override
        protected void updateObject( CharacterNameHolder object, Entity e ) {
            // Refreshes the name and requests the race text again on every change, so the alias
            // follows a changed race.
            object.updateText( e.get(CharacterName.class).getFullName() );
            int raceId = e.get(Race.class).getTypeId();
            retriever.getString(raceId, object::updateRace);
        }

        @Override
        protected void removeObject( CharacterNameHolder object, Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("release CharacterName:" + e.getId());
            }
            // Dropping the character also marks the relationship filter for rebuild, and it takes
            // effect at the next updateFilter in update.
            object.release();
            relationships.removeCharacter(e.getId());
        }
    }
    
    /**
     * Watches only the avatar's relationships toward the characters being tracked, and pushes each
     * change into the matching CharacterNameHolder as a visibility decision.
     */
    private class RelationshipContainer extends EntityContainer<CharacterRelationship> {
        private Set<EntityId> characters = new HashSet<>();
        private boolean resetFilter = true;        
        
        public RelationshipContainer( EntityData ed ) {
            super( ed, CharacterRelationship.class );
        }
        
        @Override
        public void start() {
            // Forces the filter to be rebuilt after a restart, since the character set may have
            // changed while the container was stopped.
            resetFilter = true;
            super.start();
        }
        
        /**
         * Only a genuinely new id marks the filter dirty, so adding a duplicate does nothing.
         */
        public void addCharacter( EntityId character ) {
            if( this.characters.add(character) ) {
                resetFilter = true;
            }
        }
        
        public void removeCharacter( EntityId character ) {
            if( this.characters.remove(character) ) {
                resetFilter = true;
            }
        }
        
        /**
         * Rebuilds the filter at most once per frame, no matter how many characters came or went.
         */
        public void updateFilter() {
            if( !resetFilter ) {
                return;
            }
            resetFilter = false;
            log.info( "RelationshipContainer.updateFilter(" + characters + ")" );   
            // Requiring the source to equal two different ids at once can match no component, so
            // the container stays empty.
            if( characters.isEmpty() ) {
                // Filter out everything
                setFilter(Filters.and(CharacterRelationship.class,
                                        CharacterRelationship.sourceFilter(new EntityId(0)),
                                        CharacterRelationship.sourceFilter(new EntityId(1))));
                return;
            }
            // The avatar must be the source, and the target must be one of the tracked characters.
            // For example, tracking ids 5 and 7 gives source == avatar AND (target == 5 OR target
            // == 7).
            ComponentFilter<CharacterRelationship> playerFilter = CharacterRelationship.sourceFilter(avatarId); 
            Collection<ComponentFilter<CharacterRelationship>> charFilters = new ArrayList<>();
            for( EntityId id : characters ) {
                charFilters.add(CharacterRelationship.targetFilter(id));
            }                                       
            setFilter(Filters.and(CharacterRelationship.class, 
                                    playerFilter,
                                    Filters.or(CharacterRelationship.class, charFilters.toArray(new ComponentFilter[0]))));                
        }
    
        /**
         * The component itself is the stored object. It is passed through updateObject
         * immediately, so a new relationship changes visibility on the same frame it appears.
         */
        @Override
        protected CharacterRelationship addObject( Entity e ) {
            log.info("addRelationship(" + e + ")");          
            CharacterRelationship rel = e.get(CharacterRelationship.class);
            // Update it right away for the rel...
            updateObject(rel, e);       
            return rel;
        }

        @Override
        protected void updateObject( CharacterRelationship object, Entity e ) {
            log.info("updateRelationship(" + e + ")");
            
            // The holder is looked up by the relationship's target. A target that no longer has a
            // holder is ignored.
            CharacterNameHolder nameHolder = characterNames.getObject(object.getTarget());
            if( nameHolder != null ) {
                nameHolder.updateRelationship(e.get(CharacterRelationship.class));
            }            
        }

        @Override
        protected void removeObject( CharacterRelationship object, Entity e ) {
            log.info("removeRelationship(" + e + ")");
            
            // When the relationship disappears, the character is treated as having none, which
            // hides its name.
            CharacterNameHolder nameHolder = characterNames.getObject(object.getTarget());
            if( nameHolder != null ) {
                nameHolder.updateRelationship(null);
            }  
        }
    }       

    /**
     * Tracks named entities with a type. Only those whose type id matches playerType get a label,
     * and every other entity is stored as null.
     */
    private class PlayerNameContainer extends EntityContainer<ViewLabel> {
        public PlayerNameContainer( EntityData ed ) {
            super( ed, SpawnPosition.class, ShapeInfo.class, Name.class, ObjectTypeInfo.class );
        }
        
        // Make it visible to outer...
        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }
 
        @Override
        protected ViewLabel addObject( Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("add CharacterName:" + e.getId());
            }
            // The type ids are compared instead of whole components, so only the type matters.
            if( playerType.getTypeId() == e.get(ObjectTypeInfo.class).getTypeId() ) {  
                TopTextView top = getTopText(e.getId(), true);
                return top.addStaticLabel(e.get(Name.class).getName(), "object.player.label");
            }
            return null;
        }

        @Override
        protected void updateObject( ViewLabel object, Entity e ) {
            // Null objects belong to entities that are not players, and they are skipped.
            if( object != null ) {
                object.updateText(e.get(Name.class).getName());
            }
        }

        @Override
        protected void removeObject( ViewLabel object, Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("release CharacterName:" + e.getId());
            }
            if( object != null ) {
                object.release();
            }
        }
    }
    
    
    /**
     * Tracks status text components. The stored object is the entity's shared top view, and each
     * status value becomes a dynamic label animated by a LabelFader.
     */
    private class StatusTextContainer extends EntityContainer<TopTextView> {
    
        public StatusTextContainer( EntityData ed ) {
            super( ed, SpawnPosition.class, StatusText.class );
        }
        
        // Make it visible to outer...
        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }
     
        @Override
        protected TopTextView addObject( Entity e ) {
        
            if( log.isTraceEnabled() ) {
            log.trace("add StatusText:" + e.getId());
            }
            // Reuses the top view that character, player or debug text may already have created
            // for the entity.
            TopTextView object = getTopText(e.getId(), true);
        
            updateObject(object, e);
            
            return object;
        }
    
        @Override
        protected void updateObject( TopTextView object, Entity e ) {
            
            StatusText status = e.get(StatusText.class);
 
            // Every add or change creates a new label rather than updating an old one, so
            // successive statuses can be fading at the same time.
            ViewLabel view = object.addDynamicLabel(status.getText(), "object.status.label");       
            // Type 0 is shown in white and type 1 in red. Any other type keeps the color from the
            // status style.
            switch( status.getType() ) {
            case 0:
                view.label.setColor(ColorRGBA.White);
                break;
            case 1:
                view.label.setColor(ColorRGBA.Red);
                break;
            }
            
            // The fader starts from the status's own start time, so a status received late is
            // already partly risen and faded.
            faders.add(new LabelFader(view, status.getStartTime(), status.getDuration()));            
        }
    
        @Override
        protected void removeObject( TopTextView object, Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("release StatusText:" + e.getId());
            }
            
            // Make sure we don't have any in the fades remove list
            for( LabelFader f : faders.getArray() ) {
                // Only faders whose label belongs to this entity's view are released. Releasing
                // during the loop is safe because the SafeArrayList array is a snapshot.
                if( f.label.parent == object ) {
                    log.info("Removing fader for:" + f.label.parent.entityId);
                    f.release();
                }
            }           
        }
    }

    /**
     * Tracks entities with a spawn position, a shape and debug text, giving each one a static
     * label on its top view while debug text is shown.
     */
    private class DebugTextContainer extends EntityContainer<ViewLabel> {
    
        public DebugTextContainer( EntityData ed ) {
            super( ed, SpawnPosition.class, ShapeInfo.class, DebugText.class );
        }
        
        // Make it visible to outer...
        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }
     
        @Override
        protected ViewLabel addObject( Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("add DebugText:" + e.getId());
            }
            TopTextView top = getTopText(e.getId(), true);

            // Debug text stacks with the other static labels in the order the labels were added.
            return top.addStaticLabel(e.get(DebugText.class).getText(), "object.debug.label");
        }
    
        @Override
        protected void updateObject( ViewLabel object, Entity e ) {
            // The existing label is updated in place, so a text change keeps its slot in the
            // stack.
            object.updateText(e.get(DebugText.class).getText());
        }
    
        @Override
        protected void removeObject( ViewLabel object, Entity e ) {
        
            if( log.isTraceEnabled() ) {
                log.trace("release DebugText:" + e.getId());
            }
            object.release();
        }
    }           
}
