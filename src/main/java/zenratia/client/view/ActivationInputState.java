/*
 * Maps mouse buttons, the wheel and the comma and period keys to activation functions, and routes
 * them to a manipulator chosen from the item the avatar is holding. It also draws a
 * screen-centered cursor with optional flyover text, plus a small 3D preview and a label for the
 * held item's focus. Slow setup happens once in initialize; onEnable attaches the cursor, preview
 * and label, watches the avatar's Holding component and registers the input delegates, and
 * onDisable undoes each of these. Each frame, update polls the Holding watch, which rebuilds the
 * manipulator through setMainManipulator, and the held item's ObjectFocus watch, which refreshes
 * the preview through setMainFocus. Camera moves go to the manipulator's viewChanged; frames
 * without one call its update instead.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.input.KeyInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.client.ui.PromptListener;
import zenratia.client.ui.UserPromptState;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages input for activating world elements, display of cursor
 *  for world interaction, etc..
 *
 */
public class ActivationInputState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    /**
     * Every mapping below uses this group, so activating or deactivating the group in onEnable and
     * onDisable switches all activation input on or off together.
     */
    public static final String GROUP_ACTIVATION = "Activation";

    /**
     * Primary and its alt go to the current manipulator's activate methods, while secondary and
     * its alt send session commands directly; each is bound in initialize to a mouse button, with
     * Control added for the secondary pair.
     */
    public static final FunctionId F_PRIMARY = new FunctionId(GROUP_ACTIVATION, "Primary");
    public static final FunctionId F_PRIMARY_ALT = new FunctionId(GROUP_ACTIVATION, "Primary Alt");
    public static final FunctionId F_SECONDARY = new FunctionId(GROUP_ACTIVATION, "Secondary");
    public static final FunctionId F_SECONDARY_ALT = new FunctionId(GROUP_ACTIVATION, "Secondary Alt");
    /**
     * The selector functions adjust the manipulator's selection: the wheel arrives through
     * valueActive as an analog value, and the Keys variant arrives through changePrimary as a
     * button state.
     */
    public static final FunctionId F_PRIMARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Primary Sel.");
    public static final FunctionId F_SECONDARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Secondary Sel.");
    public static final FunctionId F_PRIMARY_SELECTOR_KEYS = new FunctionId(GROUP_ACTIVATION, "Primary Sel. Keys");
    public static final FunctionId F_SECONDARY_SELECTOR_KEYS = new FunctionId(GROUP_ACTIVATION, "Secondary Sel. Keys");

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private GameSessionState sessionState;
    /**
     * Receives the delegate and analog callbacks registered in onEnable; it stays the same
     * instance so onDisable can remove exactly those registrations.
     */
    private ActivationHandler activationHandler = new ActivationHandler();
    private SessionObserver sessionObserver = new SessionObserver();
    private TimeState time;
    private PromptObserver promptObserver = new PromptObserver(); 

    /**
     * The cursor node holds the centered orb quad and, while an action is shown, the flyover
     * label; it is attached to the gui node only while the state is enabled.
     */
    private Node cursor;
    private Geometry cursorGeom;
    /**
     * Base cursor size in gui units: the quad is 4/3 of it (32 for 24) and the flyover text sits
     * 2/3 of it (16) above the node origin, which is half the quad's height.
     */
    private int size = 24;
    private ColorRGBA cursorColor = new ColorRGBA(1, 1, 1, 1);
    private com.simsilica.lemur.Label cursorText;
    /**
     * Last flyover text passed to setDefaultAction; null means no text is shown.
     */
    private String lastAction;

    /**
     * Polled in update; a version change on either one marks the view as changed for the
     * manipulator.
     */
    private VersionedReference<Vec3d> cameraPosRef;
    private VersionedReference<Quatd> cameraFacingRef;

    /**
     * mainHand watches the avatar's Holding, and mainHolding is the last Holding applied; mainItem
     * watches the ObjectFocus of the manipulator's target, and mainFocus is the last focus
     * applied.
     */
    private WatchedEntity mainHand;
    private Holding mainHolding;
    private ManipulatorType mainManipulator;
    private WatchedEntity mainItem;
    private ObjectFocus mainFocus;
    
    private FocusView focusView;
    private com.simsilica.lemur.Label focusLabel;
    /**
     * Applied to the label's local scale and again to its preferred size in updateFocusLabel, so
     * the centering math uses the size the label actually has on screen.
     */
    private float labelScale = 1.5f;

    /**
     * Translucent dark box spanning 0 to 1 on each axis, matching the single block cell, that is
     * added around each block preview.
     */
    private Geometry unitCube;        

    /**
     * One-cell arrays reused for every block preview: the cell holds the block value and its
     * light, and the geometry factory builds the mesh from them.
     */
    private CellArray focusCells = new CellArray(1, 1, 1);
    private CellArray focusLights = new CellArray(1, 1, 1);
    
    // Just temporary for now
    private Map<EntityId, Spatial> spatialCache = new HashMap<>();

    public ActivationInputState() {
    }
    
    /**
     *  Updates the little flyover text above the activation cursor for default
     *  actions at whatever is being looked at.
     */
    public void setDefaultAction( String action ) {
 
        // Objects.equals also treats two nulls as equal, so repeating the same text, or clearing
        // twice, costs nothing.
        if( Objects.equals(action, lastAction) ) {
            return;
        }
        lastAction = action;
        log.info("--------setDefaultAction(" + action + ")");
        // Clearing both empties and detaches the label, so no stale text reappears when it is next
        // attached.
        if( action == null ) {
            cursorText.setText("");
            cursorText.removeFromParent();
            return;
        }
        // The label is detached whenever the action is cleared, so it is reattached only when text
        // comes back.
        if( cursorText.getParent() == null ) {
            cursor.attachChild(cursorText);
        }
        cursorText.setText(action);
        // Read after setText, because the preferred size depends on the new text.
        Vector3f pref = cursorText.getPreferredSize();
        // Shifts left by half the preferred width so the text is centered over the cursor node's
        // origin, and up by the text height plus half the cursor quad, as the label hangs down
        // from its origin and so sits just above the cursor.
        cursorText.setLocalTranslation(-pref.x * 0.5f, pref.y + size * 2f / 3f, 0); 
    }
    
    /**
     * The cursor lives on the application's 2D gui node, while the focus label goes to the
     * GuiState root instead.
     */
    protected Node getGuiNode() {
        return ((SimpleApplication)getApplication()).getGuiNode();
    }
 
    @Override
    protected void initialize( Application app ) {
       
        // Each stage logs its time as the nanosecond difference divided by 1,000,000, giving
        // milliseconds, and timeIndex numbers the stages in the log.
        int timeIndex = 0;
        long start = System.nanoTime();       
 
        // These two are initialized here not because we
        // need them in initialize() but because if we don't
        // then when it's actually needed it can take the
        // initialization overhead.
        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.time = getState(TimeState.class, true);
        
        // These references come from the avatar state, and update polls them each frame to detect
        // camera moves.
        this.cameraPosRef = getState(AvatarState.class, true).createEyePositionReference();
        this.cameraFacingRef = getState(AvatarState.class, true).createCameraOrientationReference();
                                
        // Created here so that enabling the state later stays quick.
        focusView = new FocusView(app.getCamera());
        
        long end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
        
        focusView.setLocalScale(0.018f);
        // The placeholder text is replaced as soon as a focus is applied.
        focusLabel = new com.simsilica.lemur.Label("(0) Unknown", new ElementId("focus.label"));
        focusLabel.setColor(ColorRGBA.White);
        focusLabel.setShadowColor(ColorRGBA.Black);
        focusLabel.setLocalScale(labelScale);
        
        // Passing true makes jME fail at once if the state is missing, rather than returning null.
        sessionState = getState(GameSessionState.class, true);
        
        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
        
        // Make sure we get avatar change events
        sessionState.addGameSessionListener(sessionObserver);        
        this.session = sessionState.getGameSession();
        // The avatar id is read once here; it becomes the target when nothing is held, the entity
        // whose Holding is watched, and the subject of the secondary commands.
        avatarId = session.getAvatar();
        
        // Setup the input mappings
        GuiGlobals globals = GuiGlobals.getInstance();
        InputMapper inputMapper = globals.getInputMapper();

        // The Control combinations are mapped once per Control key, because each mapping names a
        // single modifier key.
        inputMapper.map(F_PRIMARY, Button.MOUSE_BUTTON1);
        inputMapper.map(F_PRIMARY_ALT, Button.MOUSE_BUTTON2);

        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_RCONTROL);
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_RCONTROL);
        
        // Change the primary when we know that it needs to be, by
        // calling changePrimary directly with the input states instead
        // of allowing the analog listener to fire all the time.
        inputMapper.map(F_PRIMARY_SELECTOR, Axis.MOUSE_WHEEL);
        // Period sends Positive and comma sends Negative, so changePrimary receives +1 or -1
        // through state.asNumber().
        inputMapper.map(F_PRIMARY_SELECTOR_KEYS, KeyInput.KEY_PERIOD);
        inputMapper.map(F_PRIMARY_SELECTOR_KEYS, InputState.Negative, KeyInput.KEY_COMMA);

        // The secondary selector also reaches valueActive, but that method only acts on the
        // primary selector.
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_RCONTROL);

        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();

        // Now the cursor stuff, which a quick glance suggests might be slow        
        float quadSize = size * 4f/3f;
        Quad quad = new Quad(quadSize, quadSize);

        // Load the cursor texture
        Texture texture = globals.loadTexture("Interface/glass-orb-dark-48.png", false, false);

        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
        
        cursorGeom = new Geometry("cursor", quad);         
        // The unlit texture material is tinted by the Color parameter, and alpha blending lets the
        // orb's transparent pixels show the scene behind it.
        Material mat = globals.createMaterial(texture, false).getMaterial();
        mat.setColor("Color", cursorColor);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        cursorGeom.setMaterial(mat);

        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
                
        cursor = new Node("cursor");
         
        // Center the quad on the cursor node
        cursorGeom.center();
        cursor.attachChild(cursorGeom);        
        
        // Scale it relative to a 900 pixel high screen
        float scale = app.getCamera().getHeight() / 900f;
        cursor.setLocalScale(scale);

        //  Poor man's flyover text
        cursorText = new com.simsilica.lemur.Label("", new ElementId("action.label"));
           
        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
                    
        // The 0.5 half-extents make a unit box centered on the origin, and moving it by 0.5 places
        // it over the cell at 0,0,0; culling front faces draws only its far inside faces, so it
        // shades behind the block instead of covering it.
        unitCube = new Geometry("unitCube", new Box(0.5f, 0.5f, 0.5f));
        mat = globals.createMaterial(new ColorRGBA(0,0,0,0.5f), false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
        unitCube.setMaterial(mat);
        unitCube.setQueueBucket(RenderQueue.Bucket.Transparent); 
        unitCube.move(0.5f, 0.5f, 0.5f);
             
        end = System.nanoTime();       
        log.info("init[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();

        
    }
    
    @Override
    protected void cleanup( Application app ) {
        // Removes the listener added in initialize, its lifecycle counterpart.
        sessionState.removeGameSessionListener(sessionObserver);
    }
    
    @Override
    protected void onEnable() {

        int timeIndex = 0;
        long start = System.nanoTime();
 
        // Removed in onDisable, so flyover prompts only reach the cursor while the cursor is
        // shown.
        getState(UserPromptState.class).addPromptListener(promptObserver);

        // The cursor is recentered on every enable so it follows the current camera size.
        resetCursorPosition();
        getGuiNode().attachChild(cursor);
        
        // Recomputes the preview's scale and vertical offset for the current field of view and
        // screen height.
        focusView.updateCamera();
        
        long end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
                
        ((SimpleApplication)getApplication()).getRootNode().attachChild(focusView);     
        getState(GuiState.class).getGuiRoot().attachChild(focusLabel);
                 
        end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
                
        log.info("cursor size:" + cursor.getWorldBound() + "  cursor scale:" + cursor.getWorldScale());

        // Watch for changes to the avatar's selected item id
        mainHand = ed.watchEntity(avatarId, Holding.class);

        end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
        
        // Now reduce the weight of setting initial state
        getApplication().enqueue(() -> {
            setMainManipulator(mainHand.get(Holding.class));
        });
        
        end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();
        
        // Places the label for its current text; a focus set later places it again.
        updateFocusLabel();
        
        end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();

        // Make sure our input listeners are active
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Passing true to addDelegate hands the InputState to each named method, which is how the
        // handler tells a press from a release.
        inputMapper.activateGroup(GROUP_ACTIVATION);
        inputMapper.addDelegate(F_PRIMARY, activationHandler, "setPrimary", true);
        inputMapper.addDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt", true);
        inputMapper.addDelegate(F_SECONDARY, activationHandler, "setSecondary", true);
        inputMapper.addDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt", true);
        inputMapper.addDelegate(F_PRIMARY_SELECTOR_KEYS, activationHandler, "changePrimary", true);
        // While active, the analog listener receives the wheel values for both selector functions
        // every frame.
        inputMapper.addAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);
       
        end = System.nanoTime();       
        log.info("enable[" + (timeIndex++) + "] took:" + ((end - start) / 1000000.0) + " ms");       
        start = System.nanoTime();

    }
    
    @Override
    public void update( float tpf ) {

        // applyChanges returns true only when the watched components changed since the last call,
        // so the manipulator is rebuilt only on a real Holding change.
        if( mainHand.applyChanges() ) {
            // Now need to get the new item we are holding.
            setMainManipulator(mainHand.get(Holding.class));
        }
        // Note: should just wrap these in a VersionValue and include
        // it in the watch item.
        if( mainItem != null && mainItem.applyChanges() ) {
            // mainItem stays null until the enqueued setMainManipulator has run.
            setMainFocus(mainItem.get(ObjectFocus.class));
        }
        
        // Both references are updated in separate statements so both versions are consumed in the
        // same frame; a single short-circuited condition would leave the position change for the
        // next frame.
        boolean viewChanged = false;
        if( cameraFacingRef.update() ) {
            viewChanged = true;
        }
        if( cameraPosRef.update() ) {
            viewChanged = true;
        }
        // A frame either reports a view change or calls the manipulator's update, never both.
        if( viewChanged ) {
            if( mainManipulator != null ) {
                mainManipulator.viewChanged(cameraPosRef.get(), cameraFacingRef.get());
            }
        } else {
            if( mainManipulator != null ) {
                mainManipulator.update(tpf);
            }
        }
    }    

    @Override
    protected void onDisable() {
        // Undoes each attachment and registration made in onEnable.
        getState(UserPromptState.class).removePromptListener(promptObserver);
        cursor.removeFromParent();
        focusView.removeFromParent();
        focusLabel.removeFromParent();
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(GROUP_ACTIVATION);
        inputMapper.removeDelegate(F_PRIMARY, activationHandler, "setPrimary");
        inputMapper.removeDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt");
        inputMapper.removeDelegate(F_SECONDARY, activationHandler, "setSecondary");
        inputMapper.removeDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt");
        inputMapper.removeDelegate(F_PRIMARY_SELECTOR_KEYS, activationHandler, "changePrimary");
        inputMapper.removeAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);

        // The watches are made again on enable, and the manipulator with them.
        mainHand.release();
        // mainItem is only created alongside a manipulator, so it is released only when one
        // exists; setting the manipulator to null makes the next enable rebuild it even if the
        // Holding is unchanged.
        if( mainManipulator != null ) {
            mainManipulator.setTarget(null);
            mainItem.release();
            setDefaultAction(null);
            mainManipulator = null;
        }
    }
    
    /**
     * An equal Holding is skipped only while a manipulator exists, so after a disable the same
     * Holding still builds a new one.
     */
    protected void setMainManipulator( Holding holding ) {
        if( mainManipulator != null && Objects.equals(mainHolding, holding) ) {
            return;
        }
        if( holding != null ) {
            log.info("setMainManipulator(" + holding.toString(ed) + ")");
        }        
        
        // The old manipulator loses its target, its focus watch is released and its flyover text
        // is cleared before the replacement takes over.
        if( mainManipulator != null ) {
            mainManipulator.setTarget(null);
            mainItem.release();
            setDefaultAction(null);
        }
        this.mainHolding = holding;

        // If there is nothing being held then it's just the avatar.
        // 'Cause the client hand is just that same entity with
        // a particular manipulator type
        EntityId target;
        String type;
        EntityId blockTool = null;
        // With nothing held, the avatar entity itself is the target and the manipulator type is
        // "Hand".
        if( mainHolding == null ) {
            target = avatarId;
            type = "Hand";
        } else {        
            target = holding.getTarget();
            
            // We could do a lookup to get the ManipulatorType but we
            // will hand create manipulators that don't have corresponding
            // types.  Things like "Hand".
            type = holding.getManipulatorTypeName(ed);
        }
        
        // Types are matched by name; any unmatched name, including null, logs an error and falls
        // back to a plain HandManipulator.
        if( "Digger".equals(type) ) {
            // Override change() so that the block type selection
            // rotates along with the digger.
            mainManipulator = new DiggerManipulator( getState(GameSessionState.class).getWorld(), 
                                                     getState(WorldMarkerState.class),
                                                     session,
                                                     getState(AvatarState.class)) {            
                                                         // Each change delta goes to the block type
                                                         // selection's rotation first, then to the digger's
                                                         // normal change handling.
                                                         @Override
                                                         public void change( int delta ) {
                                                             // Always rotate the thing
                                                             getState(BlockTypeSelectionState.class).adjustRotation(delta);
                                                             super.change(delta);
                                                         }
                                                     };                                                  
            // The digger target is also the block selection tool
            blockTool = target;
        } else if( "Creator".equals(type) ) {
            mainManipulator = new CreatorManipulator( session, 
                                                      getState(AvatarState.class), 
                                                      getState(ModelViewState.class),
                                                      (text)->setDefaultAction(text) );        
        } else if( "Hand".equals(type) ) {
            mainManipulator = new HandManipulator( session, 
                                                      getState(AvatarState.class), 
                                                      getState(ModelViewState.class),
                                                      (text)->setDefaultAction(text) );                    
        } else if( "Swing".equals(type) ) {
            // Swing wraps its own HandManipulator, which gets the same flyover callback as the
            // plain Hand case.
            HandManipulator hand = new HandManipulator( session, 
                                                      getState(AvatarState.class), 
                                                      getState(ModelViewState.class),
                                                      (text)->setDefaultAction(text) );                                
            mainManipulator = new SwingManipulator( getState(AvatarState.class), hand );
        } else {
            log.error("Current equipped object has no manipulator type:" + target);
            mainManipulator = new HandManipulator( session, 
                                                   getState(AvatarState.class), 
                                                   getState(ModelViewState.class),
                                                   (text)->setDefaultAction(text) );
        }
        // Called for every type, so any manipulator other than the digger passes null as the tool.
        getState(BlockTypeSelectionState.class).setTool(blockTool);
        mainManipulator.setTarget(target); 
        
        // forceUpdate makes the preview refresh for the new target even when its focus equals the
        // previous target's focus.
        mainItem = ed.watchEntity(target, ObjectFocus.class);        
        setMainFocus(mainItem.get(ObjectFocus.class), true);
    }
    
    public void setMainFocus( ObjectFocus focus ) {
        setMainFocus(focus, false);
    }
    
    /**
     * The public overload passes false, so only a changed focus is redrawn; setMainManipulator
     * forces the redraw.
     */
    protected void setMainFocus( ObjectFocus focus, boolean forceUpdate ) {
        if( !forceUpdate && Objects.equals(mainFocus, focus) ) {
            return;
        }
         
        log.info("Main focus:" + focus);
        this.mainFocus = focus;
          
        // A null focus clears both the preview and the label and returns before the label is
        // repositioned.
        if( mainFocus == null ) {
            focusView.setFocus(null);
            focusLabel.setText("");
            return;
        }
        
        // A focus is handled as one of four kinds: an entity, a block type, a string, or anything
        // else, which clears the view and throws.
        if( focus.isEntity() ) {
            // Do some stuff with model viewer
            EntityId id = focus.getEntityId();
            
            // Each entity's spatial is built once and cached; the createSpatial callback both
            // shows it and stores it.
            Spatial existing = spatialCache.get(id);
            if( existing != null ) {
                setFocusSpatial(existing);
            } else {
                getState(ModelViewState.class).createSpatial(id, (spatial)->{
                    setFocusSpatial(spatial);
                    spatialCache.put(id, spatial);
                });
            }
        } else if( focus.isBlockType() ) {
            // Do some stuff with block type
            int val = MaskUtils.setSideMask( Math.max(0, (int)focus.getId()), 0b111111 );
            
            focusCells.setCell(0, 0, 0, val);
            // The cell's light is the DIRECT_SUN value from LightUtils.
            focusLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);

            GeometryFactory geomFactory 
                    = getState(GameSessionState.class, true).getGeometryFactory();
        
            // A fresh node is built for every block focus; attaching the shared unitCube to it
            // takes the cube off whichever preview held it before.
            Node indicator = new Node("indicator");                
            Node blocks = geomFactory.generateBlocks(indicator, focusCells, focusLights, false);
            blocks.attachChild(unitCube);                

            focusView.setFocus(blocks);

            // The label shows the registered block type's name, or "Unknown" when the index has no
            // entry for the id.
            BlockType bt = BlockTypeIndex.get((int)focus.getId());
            if( bt != null ) {
                focusLabel.setText(String.valueOf(bt.getName()));
            } else {
                focusLabel.setText("Unknown");
            }
                                
        } else if( focus.isString() ) {                   
            focusView.setFocus(null);
            focusLabel.setText(focus.getString(ed));    
        } else {
            focusView.setFocus(null);
            focusLabel.setText(""); 
            // The view and label are cleared before the throw, so an unsupported focus leaves
            // nothing stale on screen.
            throw new UnsupportedOperationException("Uknonwn focus type:" + focus);
        }
        
        // The label text, and so its width, may have changed, so it is centered again.
        updateFocusLabel();
    }
    
    /**
     * The label comes from the spatial's "objectName" user data, or "Unknown" when that is null.
     */
    protected void setFocusSpatial( Spatial spatial ) {
        focusView.setFocus(spatial);
        String name = spatial.getUserData("objectName");
        if( name != null ) {
            focusLabel.setText(name);
        } else {
            focusLabel.setText("Unknown");
        }
        updateFocusLabel();
    }

    /**
     * The local size here is the gui size, not the cursor size field; for a 1600-wide gui and a
     * 200-wide scaled label, x = 800 - 100 = 700, and y = 5 + label height because a label hangs
     * down from its origin, leaving its bottom edge 5 units up.
     */
    protected void updateFocusLabel() {
        
        // Update the position of the label
        Vector3f pref = focusLabel.getPreferredSize().mult(labelScale);
        Vector2f size = getState(PerspectiveGuiState.class).getGuiSize();
        focusLabel.setLocalTranslation(size.x * 0.5f - pref.x * 0.5f, 5 + pref.y, 0);
    } 

    /**
     * Centers the cursor in camera pixels; 1280 x 720 puts it at (640, 360).
     */
    protected void resetCursorPosition() {    
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();
        cursor.setLocalTranslation(width * 0.5f, height * 0.5f, 0);
    }
    
    /**
     * The InputMapper calls these methods by name through the delegates added in onEnable, and
     * each one ignores input while no manipulator exists.
     */
    public class ActivationHandler implements AnalogFunctionListener {
 
        /**
         * Holds the last selector key state, so repeated identical states are dropped.
         */
        private InputState previousPrimary;
        
        public void setPrimary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }
            // Positive means pressed; any other state counts as released.
            boolean pressed = state == InputState.Positive;
            mainManipulator.activate(pressed);
        }

        public void setPrimaryAlt( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }
            boolean pressed = state == InputState.Positive;
            mainManipulator.altActivate(pressed);
        }

        public void setSecondary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }
            boolean pressed = state == InputState.Positive;
            // Secondary actions bypass the manipulator and send a session command for the avatar,
            // but they still wait until a manipulator exists.
            session.executeCommand("activateSecondary", avatarId, pressed);
        }

        public void setSecondaryAlt( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }
            boolean pressed = state == InputState.Positive;
            session.executeCommand("activateSecondaryAlt", avatarId, pressed);
        }

        /**
         *  Want some noise supression on this too.  A single click from the mouse
         *  can generate several state changes if we aren't careful.  So we keep
         *  track of what the last state of this axis was and if it is the same
         *  then we ignore it.
         */
        public void changePrimary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }
            log.info("changePrimary(" + state + ")");
            // Pressing period gives change(+1), and repeated Positive states are dropped; the
            // release to Off differs from Positive, so it calls change(0).
            if( state != previousPrimary ) {
                previousPrimary = state;
                mainManipulator.change(state.asNumber());
            }
        }

        /**
         * Called every frame while a wheel function is active; the value is truncated toward zero,
         * so 0.7 becomes 0 and -1.0 becomes -1.
         */
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( mainManipulator == null ) {
                return;
            }
            // Compared by identity against the static FunctionId, so the secondary selector falls
            // through and does nothing here.
            if( func == F_PRIMARY_SELECTOR ) {
                // Today we will just pass the value through directly.
                // In the future we may massage the value before sending it along.
                mainManipulator.change((int)value);
            }
        }
    }

    private class PromptObserver implements PromptListener {
        
        /**
         * Only Flyover prompts are shown, as cursor text, and reported as handled; any other type
         * returns false.
         */
        public boolean showPrompt( EntityId entityId, PromptType type, String promptText ) {
            if( type != PromptType.Flyover ) {
                return false;
            }
            setDefaultAction(promptText);
            return true;
        }

        /**
         * Option lists are never handled here.
         */
        public boolean showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            return false;
        }
    }

    private class SessionObserver extends DefaultGameSessionListener {
    
        /**
         * Only logs the change; avatarId keeps the value read in initialize.
         */
        @Override 
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }

    /**
     *  Displays the current world focus object in the 3D world, pinned
     *  in front of the camera.
     */
    private class FocusView extends Node {
        /**
         * The preview sits project units ahead of the camera and yOffset along its up vector;
         * effectiveHeight is the target height in pixels, and baseRadius (about 0.866) is the
         * half-diagonal of a unit cube.
         */
        private Camera cam;
        private Vector3f offset = new Vector3f();
        private float project = 0.25f;
        private float yOffset = 0.f; 
        private float effectiveHeight = 60; 
        private Spatial focus;
        private double baseRadius = Math.sqrt(0.75);
        private Geometry test;

        public FocusView( Camera cam ) {
            super("focus");
            this.cam = cam;
            
            updateCamera();
        }
        
        /**
         * A sphere gives its radius times the square root of 3, a box gives the length of its
         * extent vector, and any other bound gives baseRadius, which results in a scale of 1.
         */
        protected double getRadius( BoundingVolume bounds ) {
            if( bounds instanceof BoundingSphere ) {
                float radius = ((BoundingSphere)bounds).getRadius();
                return Math.sqrt(radius * radius + radius * radius + radius * radius);
            } else if( bounds instanceof BoundingBox ) {
                Vector3f extent = ((BoundingBox)bounds).getExtent(null);
                return Math.sqrt(extent.x * extent.x + extent.y * extent.y + extent.z * extent.z);
            }
            return baseRadius;
        }
        
        /**
         * The new spatial is scaled so its radius matches baseRadius: a box with extents (1,1,1)
         * has radius about 1.732, giving a scale of 0.866 / 1.732 = 0.5.
         */
        public void setFocus( Spatial focus ) {
            if( this.focus == focus ) {
                return;
            }
 
            if( this.focus != null ) {
                this.focus.removeFromParent();
            }
            this.focus = focus;
            
            if( this.focus != null ) {
                // Detaching the spatial and resetting its scale to 1 before measuring keeps an
                // earlier parent or an earlier preview scale out of the bound.
                focus.removeFromParent();
                focus.setLocalScale(1);
                    
                BoundingVolume bounds = focus.getWorldBound();
                double radius = getRadius(bounds);            
                    
                // Adjust the scale so that the object's radius matches
                // the base radius.
                float scale = (float)(baseRadius / radius);
                    
                focus.setLocalScale(scale);
                // Moves the spatial so the center of its bound sits on this node's origin.
                focus.center();
                
                attachChild(focus);
            }
        }
        
        /**
         * At a 45 degree fov: cos 22.5 is about 0.924, h = 0.2706 and y = 0.1036, half the view
         * height at 0.25 units; on a 900 pixel screen, ratio = 60/450 = 0.133, height = 0.0138 and
         * yOffset is about -0.090, near the bottom of the view.
         */
        public void updateCamera() {
        
            // Lets just start with a pinned location projected in front
            // of the camera 'project' units and offset vertically by yOffset.
            // Const distance and height for now. 
            
            // So how high do we want it to be in pixels?            
            // At a certain distance from the projection, 
            // (1 / cos(angle)) * project
            // we can find how high a screen pixel would be
            double fov = Math.toRadians(cam.getFov());
            double cos = Math.cos(fov * 0.5);
            double h = project / cos;
            double y = Math.sin(fov * 0.5) * h;
            
            double halfScreen = cam.getHeight() * 0.5;            
            double ratio = effectiveHeight / halfScreen;
           
            // Below a 900 pixel screen, ratio works out to 60/450 whatever the height, so the
            // preview keeps the same share of the view; above 900 pixels it stays at 60 pixels.
            if( halfScreen < 450 ) { 
                ratio *= (halfScreen / 450);
            }
            
            double height = y * ratio;
            
            // Offset it by the difference in height between what we want
            // physically and what a single screen pixel at that location
            // would be (for spatial scale).
            yOffset = (float)(-y + height);
           
            // Scale it
            float scale = (float)height;
            setLocalScale(scale);
        }
        
        /**
         * Each frame the node is placed at the camera location plus project along the view
         * direction plus yOffset along the camera's up vector, so it follows the camera.
         */
        public void updateLogicalState( float tpf ) {
            super.updateLogicalState(tpf);
        
            offset.set(cam.getLocation());
            offset.addLocal(cam.getDirection().mult(project));
            offset.addLocal(cam.getUp().mult(yOffset));
            setLocalTranslation(offset);
        }
    } 
}
