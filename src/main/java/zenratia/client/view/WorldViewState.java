/*
 * Streams the terrain around the player into the scene. A box of leaf cells, centered on the
 * avatar position, is kept filled with LeafView jobs: they load block, fluid and light data on
 * worker threads and attach the generated geometry on the update thread. When the avatar's center
 * cell changes, update rebuilds the slot-to-view mapping, creating views for newly covered cells
 * and releasing those that fell out of range. Leaf change events are queued by LeafObserver and
 * replayed in update as priority rebuilds, while the shared ViewMask on the session blackboard
 * records which slots show finished geometry. initialize must run before the state is enabled,
 * since posRef, slots, world and the workers are set there.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Quad;
import com.jme3.shader.VarType;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.LightNeighborhood;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.ViewMask;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps sub-parts of the world updated and displayed
 *  as the player moves through the world.
 *
 **/
public class WorldViewState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    /**
     * Parent of every LeafView node; attached to the application root node only while this state
     * is enabled.
     */
    private Node viewRoot;
    /**
     * Normal pool, fed by updateViewPosition with each slot's squared distance as priority;
     * hiWorkers only receives rebuilds for changed leaves.
     */
    private JobState workers;
    private JobState hiWorkers;
    private World world;
    private long worldSeed;
    private VersionedReference<Vec3d> posRef;
    
    private Grid leafGrid = WorldGrids.LEAF_GRID;
    /**
     * Half-extent of the view box in leaves; once setViewRadius has run, y is one larger than x
     * and z.
     */
    private Vec3i viewRadius = new Vec3i(3, 4, 3);
    private Vec3i centerCell = new Vec3i(0, -1000, 0);
    private Vec3i centerWorld = new Vec3i();
    /**
     * Upper bound for the view radius and also the size the ViewMask is built with, so no allowed
     * radius outgrows the mask.
     */
    private Vec3i maxViewRadius = new Vec3i(7, 9, 7);
    private ViewMask viewMask;
    private int maxBuildHeight = 672;
    /**
     * Lower and upper bounds for the avatar height when picking the center cell: viewRadius.y
     * leaves of room below the center, and that plus one leaf below maxBuildHeight above it.
     * setViewRadius recomputes both.
     */
    private float yMin = viewRadius.y * WorldGrids.LEAF_SIZE;
    private float yMax = maxBuildHeight - viewRadius.y * WorldGrids.LEAF_SIZE - WorldGrids.LEAF_SIZE;
    /**
     * Every offset of the view box, sorted by squared distance from the center so nearer cells are
     * submitted first.
     */
    private Slot[] slots;
    private Geometry debugCellTemplate;
    private ColorRGBA loadingColor = new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f);
    private ColorRGBA emptyColor = new ColorRGBA(0.2f, 0.4f, 0.6f, 0.1f);
    private ColorRGBA filledColor = new ColorRGBA(1, 1, 0, 0.5f);
    /**
     * Views currently in use, keyed by leaf; after updateViewPosition it should hold one entry per
     * slot.
     */
    private Map<LeafId, LeafView> viewCache = new HashMap<>();
    private LeafObserver leafObserver = new LeafObserver();
    private GeometryFactory geomFactory;
    private FogSettings fogSettings;
    private VersionedReference<FogSettings> fogSettingsRef;
    /**
     * Concurrent queue, so LeafObserver can add ids while update drains them on the update thread.
     */
    private ConcurrentLinkedQueue<LeafId> updatedLeafIds = new ConcurrentLinkedQueue<>();
    
    private boolean wireframe = false;
    private boolean smoothLighting = true;
    private boolean wireDebug = false;
    private boolean showFlora = true;
    private boolean maskDebugEnabled = false;
    private Spatial maskDebug;
    private boolean debugTest = false;

    public long getWorldSeed() {
        return worldSeed;
    }

    /**
     * Toggles the wire box drawn around the leaf of every slot's view.
     */
    public void setShowGrid(boolean showGrid) {
        this.wireDebug = showGrid;
        resetWireDebug();
    }

    public boolean getShowGrid() {
        return wireDebug;
    }

    public void setShowFlora(boolean showFlora) {
        log.info("setShowFlora(" + showFlora + ")");
        this.showFlora = showFlora;
        resetFlora();
    }

    public boolean getShowFlora() {
        return showFlora;
    }

    /**
     * Returns early when unchanged. Otherwise pushes the flag into every block material whose
     * definition declares a TestMode parameter; materials without it are left alone.
     */
    public void setDebugTestEnabled(boolean debugTest) {
        if (this.debugTest == debugTest)
            return;
            
        this.debugTest = debugTest;
        
        for (Material m : getState(GameSessionState.class).getBlockMaterials().values()) {
            if (m.getMaterialDef().getMaterialParam("TestMode") != null) {
                m.setBoolean("TestMode", debugTest);
            }
        }
    }

    public boolean getDebugTestEnabled() {
        return this.debugTest;
    }

    /**
     * Delegates to the world, so it needs initialize to have set world first.
     */
    public void addCellChangeListener(CellChangeListener l) {
        world.addCellChangeListener(l);
    }

    public void removeCellChangeListener(CellChangeListener l) {
        world.removeCellChangeListener(l);
    }

    public void setViewRadius(int radius) {
        setViewRadius(radius, true);
    }

    /**
     * Clamps the radius to 0..maxViewRadius.x, makes the vertical radius one larger, rebuilds the
     * slot box and optionally saves the value as a startup setting. For example, 10 clamps to 7
     * and gives (7, 8, 7), while -2 becomes 0 and gives (0, 1, 0).
     */
    public void setViewRadius(int radius, boolean updateConfig) {
        log.info("setViewRadius(" + radius + ")");
        // make sure it is sane
        radius = Math.min(radius, maxViewRadius.x);
        radius = Math.max(0, radius);
        int current = viewRadius.x;
        if (current == radius)
            return;

        viewRadius.set(radius, radius + 1, radius);
        log.info("new viewRadius:" + viewRadius);
        yMin = viewRadius.y * WorldGrids.LEAF_SIZE;
        yMax = maxBuildHeight - viewRadius.y * WorldGrids.LEAF_SIZE - WorldGrids.LEAF_SIZE;
        
        // The mask is cleared against the old slots before they are replaced, so no stale offsets
        // stay marked. While slots is still null, as during initialize, this does nothing.
        clearViewMask();
        resetSlotArray();
        
        if (posRef != null) {
            // Force a refresh of the grid, empty space when set smaller
            // or new blocks required when set bigger.
            updateViewPosition(posRef.get(), true);
        }
        if (updateConfig) {
            ZenratiaConfig config = ZenratiaConfig.getInstance();
            log.info("updating: WorldViewState.viewRadius  to: " + radius);
            config.getStartupSettings().put("WorldViewState.viewRadius", radius);
            ZenratiaConfig.save();
        }
    }
    
    public int getViewRadius() {
        return viewRadius.x;
    }
 
    /**
     * A change is applied through a forced update, which calls setSmoothLighting on each cached
     * view and resubmits those whose flag differed.
     */
    public void setSmoothLighting(boolean b) {
        if (this.smoothLighting == b)
            return;
            
        this.smoothLighting = b;

        if (posRef != null) {
            // Just schedule updates without increasing the size
            updateViewPosition(posRef.get(), true);
        }
    }

    public boolean getSmoothLighting() {
        return smoothLighting;
    }
        
    /**
     * Returns the light value of one world cell, or -1 when y is below zero or the world has no
     * light data for the containing leaf. Coordinates are made local to the leaf, so with a leaf
     * origin of (32, 64, 0) the cell (37, 70, 3) is read as (5, 6, 3).
     */
    public int getWorldLight(int x, int y, int z) {
        if (y < 0)
            return -1;
 
        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLight(id);
        if (light == null)
            return -1;
            
        Vec3i leafOrigin = id.getWorld(null);
        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;
        return light.getCell(x, y, z);
    } 
 
    /**
     * The true flag makes getState fail if GameSystemsState is missing; the systems must already
     * hold a WorldSeed.
     */
    protected long lookupWorldSeed() {
        WorldSeed seed = getState(GameSystemsState.class, true).get(WorldSeed.class);
        return seed.getSeed();
    }   

    /**
     * Order matters here. setViewRadius runs while slots and posRef are still null, so it only
     * builds the slot array without refreshing the view. setEnabled only records the flag, since
     * BaseAppState calls onEnable after initialize returns, when viewRoot and posRef exist.
     */
    @Override
    protected void initialize(Application app) {
        log.info("initialize()");

        ZenratiaConfig config = ZenratiaConfig.getInstance();
        setEnabled( config.getStartupSetting("WorldViewState.enabled", true ).booleanValue() );
        
        int viewRadius = config.getStartupSettingInt("WorldViewState.viewRadius", 3);
        log.info("viewRadius:" + viewRadius);
        setViewRadius(viewRadius, false);

        this.viewRoot = new Node("WorldViewRoot");
        // Sized for maxViewRadius so radius changes never need a new mask or a new blackboard
        // entry.
        this.viewMask = new ViewMask(leafGrid, maxViewRadius);

        // Make the view mask available to other states
        BlackboardState board = getState("session", BlackboardState.class, true);
        Blackboard blackboard = board.getBlackboard();
        blackboard.set(ViewMask.class, viewMask);
        // Fog settings may arrive after this state starts; until then fogSettings is null and
        // fixFog does nothing.
        blackboard.onInitialize(FogSettings.class, (fogSettings)->{
                    this.fogSettings = fogSettings;
                    this.fogSettingsRef = fogSettings.createReference();
                });

        // Need access to worker threads
        this.workers = getState( JobState.class );
        this.hiWorkers = getState( "priorityWorkers", JobState.class, true );                
 
        this.world = getState( GameSessionState.class, true).getWorld();       
        this.geomFactory = getState( GameSessionState.class, true).getGeometryFactory();               
        this.worldSeed = lookupWorldSeed();
        // Template for the per-leaf debug wire box; each LeafView clones it and recolors it
        // through a material parameter override.
        WireBox box = new WireBox(15.9f, 15.9f, 15.9f);
        Geometry geom = new Geometry("debugBox", box);
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(loadingColor, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);  
        this.debugCellTemplate = geom;

        // Track leaf changes
        world.addLeafChangeListener(leafObserver);

        // Needed because setViewRadius returns before building slots when the configured radius
        // equals the current one.
        resetSlotArray();

        posRef = getState(AvatarState.class).createPositionReference();
    }

    public void setMaskDebug( boolean maskDebugEnabled ) {
        if( this.maskDebugEnabled == maskDebugEnabled ) {
            return;
        }
        
        this.maskDebugEnabled = maskDebugEnabled;
        resetMaskDebug();                
    }
    
    public boolean getMaskDebug() {
        return maskDebugEnabled;
    }

    /**
     * Shows the mask layers only while both the debug flag and the state are enabled, building the
     * view on first use and attaching it at the GUI origin.
     */
    protected void resetMaskDebug() {
        boolean visible = maskDebugEnabled && isEnabled();
        
        if( visible ) {
            if( maskDebug == null ) {
                createViewMaskDebugView();
            }
            // Attach it to the orthogonal node so it's always in front
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(maskDebug);
            maskDebug.setLocalTranslation(0,0,0);
        } else if( maskDebug != null ) {
            maskDebug.removeFromParent(); 
        }
    }
    
    /**
     * Draws one quad per y layer of the mask, each sampling layer i of the mask texture array
     * through its third texture coordinate. The quads are laid side by side with two units between
     * them.
     */
    protected void createViewMaskDebugView() {
        // Just some debugging visualization
        Vec3i maskSize = viewMask.getSize();                        
        Material mat = new Material(getApplication().getAssetManager(), "MatDefs/UnshadedArray.j3md");
        mat.setTexture("ColorMap", viewMask.getMaskTextures());                        
        Node debug = new Node("maskDebug");
        for( int i = 0; i < maskSize.y; i++ ) {
            Quad quad = new Quad(maskSize.x, maskSize.z);
            quad.clearBuffer(VertexBuffer.Type.TexCoord);        
            quad.setBuffer(VertexBuffer.Type.TexCoord, 3, 
                    new float[] { 0,0,i, 1,0,i, 1,1,i, 0,1,i});
            
            Geometry geom = new Geometry("maskTest", quad);
            geom.setMaterial(mat);
            geom.setLocalTranslation((maskSize.x + 2) * i, 5, 0);
            debug.attachChild(geom);
        }
        debug.setLocalScale(1.0f);
        debug.move(1, 1, 0);
        this.maskDebug = debug;
    }

    /**
     * Only the world listener is removed here; scene and mask detachment happen in onDisable.
     */
    @Override
    protected void cleanup(Application app) {
        world.removeLeafChangeListener(leafObserver);
    }

    /**
     * The forced update restores the mask entries that onDisable cleared, using each cached view's
     * rendered flag, and submits any missing views.
     */
    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // Attach to the scene graph
        ((SimpleApplication)getApplication()).getRootNode().attachChild(viewRoot);
        updateViewPosition(posRef.get(), true);  
        resetMaskDebug();    
    }

    /**
     * Views stay cached while disabled; only the scene attachment, the published mask and the
     * debug view are cleared.
     */
    @Override
    protected void onDisable() {
        viewRoot.removeFromParent();
        clearViewMask(); 
        if( maskDebug != null ) {
            maskDebug.removeFromParent();
        }
    }

    /**
     * Each frame: recenter when the avatar reference changed, reapply fog when the settings
     * changed, then handle every leaf change queued by LeafObserver on this thread.
     */
    @Override
    public void update(float tpf) {
    
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }  
        if( fogSettingsRef != null && fogSettingsRef.update() ) {
            // Fog settings changed
            resetFog();
        }  
        
        // Process the queued leaf changes as a group
        LeafId leafId = null;
        while( (leafId=updatedLeafIds.poll()) != null ) { 
            leafChanged(leafId);
        }
    }

    /**
     * Builds one slot per offset in the box and sorts them by squared distance. With radius (3, 4,
     * 3) that is 7 x 9 x 7 = 441 slots, and slots[0] is the center (0, 0, 0), the only offset with
     * priority 0.
     */
    protected void resetSlotArray() {
        int xSize = viewRadius.x * 2 + 1;
        int ySize = viewRadius.y * 2 + 1;
        int zSize = viewRadius.z * 2 + 1;

        // Make an array of slots that we'll use to later order by
        // distance to center

        this.slots = new Slot[xSize * ySize * zSize];
        int index = 0;
        for( int x = -viewRadius.x; x <= viewRadius.x; x++ ) {
            for( int y = -viewRadius.y; y <= viewRadius.y; y++ ) {
                for( int z = -viewRadius.z; z <= viewRadius.z; z++ ) {
                    slots[index] = new Slot(x, y, z);
                    index++;
                }
            }
        }        

        // Arrays.sort on objects is stable, so slots at equal distance keep their x, y, z
        // generation order.
        Arrays.sort(slots);
    }     

    /**
     * Leaf ids with a submitted job whose runOnUpdate has not yet run; used to log double
     * submissions, and cleared by runOnUpdate or a successful cancel.
     */
    private Set<LeafId> working = new HashSet<>();       
    
    /**
     * Recenters the view box on the cell containing pos, with its height clamped to yMin..yMax,
     * and reconciles viewCache with the slots. Without forceUpdate it returns when the center cell
     * is unchanged.
     */
    public void updateViewPosition( Vec3d pos, boolean forceUpdate ) {
        // Adjust the position just a bit if need be to avoid
        // going past the viewable area.
        Vec3d adjusted = pos.clone();
        if( adjusted.y < yMin ) {
            adjusted.y = yMin;
        } else if( adjusted.y > yMax ) {
            adjusted.y = yMax;
        }       
        Vec3i newCenter = leafGrid.worldToCell(adjusted); 

        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }
        
        Vec3d rebuildOrigin = leafGrid.getContainingCell(pos).getWorldOrigin().toVec3d();
        
        log.debug("updateViewPosition(" + pos + ") newCenter:" + newCenter);
        centerCell.set(newCenter);
        centerWorld = leafGrid.cellToWorld(centerCell);
        viewMask.setCenterWorld(centerWorld);
                   
        log.debug("Refreshing local view, centerWorld:" + centerWorld + "   pos:" + pos);
        
        // Prepare a list of all views that need to be release
        // It will be any that are currently in here.
        Set<LeafId> toRemove = new HashSet<>(viewCache.keySet());
         
        Vec3d world = new Vec3d();
        for( Slot e : slots ) {
            // A slot's world position is the center origin plus its fixed offset; positions below
            // zero are skipped.
            world.set(centerWorld).addLocal(e.worldOffset);
            if( world.y < 0 ) {
                log.warn("Skipping entry below the world:" + world);
                continue;
            }
            LeafId leafId = LeafId.fromWorld(world);
            
            toRemove.remove(leafId);
            
            LeafView view = viewCache.get(leafId);
            // A new view starts unrendered in the mask and is submitted to the normal workers with
            // its squared distance as priority, for example 5 for the slot at (1, -2, 0).
            if( view == null ) {
                // Nothing there yet
                viewMask.setRendered(e.cellOffset, false);   
                view = new LeafView(leafId);
                view.setSmoothLighting(smoothLighting);  
                viewCache.put(leafId, view);
                
                // Prime the queue with a loading job
                if( !working.add(leafId) ) {
                    log.warn("queuing but already working:" + leafId);
                }
                view.queued = true;
                workers.execute(view, e.basePriority);
            } else {  
                // A kept view writes its own rendered state into the mask at its new offset,
                // because offsets shift with the center.
                viewMask.setRendered(e.cellOffset, view.rendered);
                if( view.setSmoothLighting(smoothLighting) ) {
                    if( !working.add(leafId) ) {
                        log.warn("re-queuing but already working:" + leafId);
                    }
                    view.queued = true;
                    workers.execute(view, e.basePriority);
                }
            }
            // Every kept or new view is repositioned and gets the center flag only in the
            // distance-0 slot. The slot keeps the view for later mask and debug updates.
            view.updateOffset(e.worldOffset);
            view.setCenter(e.basePriority == 0);
            e.leafView = view;
        }

        // Make sure that the slot[0] entry center is set
        if( slots[0].leafView != null ) {            
            slots[0].leafView.setCenter(true);
        }
        
        // Views no longer covered are released. A still-queued job is cancelled if the pool
        // allows; otherwise its runOnUpdate sees released and skips attaching.
        for( LeafId remove : toRemove ){
            LeafView view = viewCache.remove(remove);
            if( view != null ) {
                // Make sure it is removed from the pending workers queue
                // (if possible)
                if( view.queued && workers.cancel(view) ) {
                    working.remove(view.leafId);
                    view.queued = false;
                }
                view.release();
            }
        }
        
        // Each slot is expected to hold its own cached view, so the cache size should equal the
        // slot count.
        if( viewCache.size() != slots.length ) {
            log.error("*** Major data integrity error in view cache, cache size:" + viewCache.size() + "  should be:" + slots.length);
        }
    } 
    
    /**
     * Called when a view finishes; marks every slot currently holding that leaf as rendered.
     */
    protected void updateViewMask( LeafId leafId ) {
        for( Slot e : slots ) {
            if( e.leafView != null && Objects.equals(e.leafView.leafId, leafId)  ) {
                viewMask.setRendered(e.cellOffset, true);
            }
        }
    }
    
    protected void clearViewMask() {
        if( slots == null ) {
            return;
        }
        for( Slot e : slots ) {
            viewMask.setRendered(e.cellOffset, false);            
        }
    }
    
    protected void resetFog() {
        // Walk the whole scene and modify fog distances
        fixFog(viewRoot);  
    }

    /**
     * Per-view toggles go through the slots, which reach the cached views once updateViewPosition
     * has run.
     */
    protected void resetWireDebug() {
        for( Slot e : slots ) {
            if( e.leafView != null ) {
                e.leafView.resetWireDebug();
            } 
        }
    }   
    
    protected void resetFlora() {
        log.info("resetFlora()");
        for( Slot e : slots ) {
            if( e.leafView != null ) {
                e.leafView.resetFlora();
            } 
        }
    }    

    /**
     *  The leafId in question may or may not be in our current
     *  view set.  If it is, we'll queue up a high priority update.
     */
    protected void leafChanged( LeafId leafId ) {
        if( log.isTraceEnabled() )
            log.trace("leafChanged(" + leafId + ")");
            
        LeafView view = viewCache.get(leafId);
        if( log.isTraceEnabled() )
            log.trace("view:" + view);
        // Changes to leaves outside the view are ignored. An in-view leaf goes to the priority
        // workers with priority -1, below the 0 of any slot.
        if( view != null ) {
            view.queued = true;
            hiWorkers.execute(view, -1);
        }
    }    
    
    /**
     * The fade distance spans viewRadius.x leaves in world units, so a radius of 3 gives 3 *
     * LEAF_SIZE.
     */
    protected void fixFog( Spatial s ) {
        if( fogSettings == null ) {
            // The settings have not come yet; resetFog() fogs this geometry once they change.
            return;
        }

        // Adjust the distance based on the fog settings
        float fadeDistance = viewRadius.x * WorldGrids.LEAF_SIZE;        
        updateFogDistance(s, fogSettings.getFogDistance(), fadeDistance, fogSettings.getFogColor());
    } 

    /**
     * Visits every geometry under s and changes only materials that declare UseFog. A positive
     * distance enables exponential fog with density 1/distance, so 200 gives 0.005; zero or less
     * turns fog off. FadeDistance is set only when it is positive and declared.
     */
    protected void updateFogDistance( Spatial s, 
                                      float distance, float fadeDistance, 
                                      ColorRGBA fogColor ) {
        s.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            public void visit( Geometry geom ) {
                Material mat = geom.getMaterial();
                if( mat.getParam("UseFog") == null ) {
                    return;
                }
                if( distance > 0 ) {
                    mat.setBoolean("UseFog", true);
                    mat.setFloat("ExpFog", 1f / distance);
                    mat.setColor("FogColor", fogColor);
                } else {
                    mat.setBoolean("UseFog", false);
                }
                // Also adjust the fade distance, if present
                if( fadeDistance > 0 && mat.getParam("FadeDistance") != null ) {
                    mat.setFloat("FadeDistance", fadeDistance);
                }
            }        
        });    
    }

    /**
     * One fixed offset of the view box. cellOffset is in leaves, worldOffset is the same scaled by
     * LEAF_SIZE, and basePriority is the squared distance used for sorting and as the job
     * priority. leafView is reassigned on each recentering.
     */
    private class Slot implements Comparable<Slot> {
        Vec3i cellOffset;
        int basePriority;
        Vec3d worldOffset;
        LeafView leafView;

        public Slot( int x, int y, int z ) {
            this.cellOffset = new Vec3i(x, y, z);
            this.basePriority = x * x + y * y + z * z;
            this.worldOffset = new Vec3d(x * WorldGrids.LEAF_SIZE, y * WorldGrids.LEAF_SIZE, z * WorldGrids.LEAF_SIZE);
        }

        @Override
        public int compareTo( Slot other ) {
            if( basePriority < other.basePriority ) {
                return -1;
            } else if( basePriority > other.basePriority ) {
                return 1;
            } else {
                return 0;
            }
        }
    }                    

    /**
     * Geometry names treated as flora; resetFlora matches them exactly against the names of
     * geometries in a leaf's scene.
     */
    private static Set<String> floraTypes
            = new HashSet<String>(Arrays.asList(new String[]{"mesh:MaterialType{name=flowers, layer=9, geomReqs=[Sizes]}:Points",
                        "mesh:MaterialType{name=dry-flowers, layer=9, geomReqs=[Sizes]}:Points",
                        "mesh:MaterialType{name=grass-atlas, geomReqs=[IndexedNormals]}:Triangles",
                        "mesh:MaterialType{name=dry-grass-atlas, geomReqs=[IndexedNormals]}:Triangles"
                    }));
    /**
     * Owns the scene node of one leaf and is also the job that fills it. runOnWorker reads world
     * data and builds geometry into a detached node, then hands it over through generatedParts
     * under a lock on the view. runOnUpdate swaps that node into leafNode. queued is volatile
     * because the worker clears it while the update thread reads it before cancelling.
     */
    private class LeafView implements Job {
        private LeafId leafId;
        private Node leafNode;
        private Geometry debugGeom;
        private LeafData leafData;
        private FluidData fluidData;
        private CellData lightData;
        private Node parts;
        private Node generatedParts;
        private boolean rendered = false;
        private boolean smoothLighting = false;
        private boolean released = false;
        private boolean center = false;
        /**
         * Last requested color before the center override, so changing the center flag can restore
         * it.
         */
        private ColorRGBA boxColor = loadingColor;
        private volatile boolean queued;

        /**
         * The node is attached to viewRoot at once, so a view holds its place in the scene before
         * any data loads; leaves at or above maxBuildHeight are refused.
         */
        public LeafView( LeafId leafId ) {
            this.leafId = leafId;
            this.leafNode = new Node("leafNode:" + leafId);
            viewRoot.attachChild(leafNode);
            Vec3i world = leafId.getWorld(null);            
            if( world.y >= maxBuildHeight ) {
                throw new IllegalArgumentException("LeafID exceeds world height:" + maxBuildHeight + "  y:" + world.y);
            }
            
            resetWireDebug();
        }
        
        /**
         * When enabled, each call clones a fresh box from the template, moves it by 16 units on
         * each axis and applies the stored box color.
         */
        public void resetWireDebug() {
            if( wireDebug ) {
                // Attach it at the center of the block
                this.debugGeom = debugCellTemplate.clone(false);                
                debugGeom.move(16, 16, 16);
                leafNode.attachChild(debugGeom);    
                setBoxColor(boxColor);
            } else if( debugGeom != null ) {
                debugGeom.removeFromParent();        
            }
        }
        
        /**
         * Shows or hides the flora geometries by cull hint, holding the same lock as the
         * generatedParts handoff.
         */
        public void resetFlora() {
            synchronized (this) {
                leafNode.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    public void visit( Geometry geom ) {
                        if( floraTypes.contains(geom.getName()) ) {                        
                            if( showFlora ) {
                                geom.setCullHint( Spatial.CullHint.Inherit );
                            } else {
                                geom.setCullHint( Spatial.CullHint.Always );
                            }
                        }
                    }
                });
            }
        }       
        
        public void setCenter( boolean center ) {
            this.center = center;
                    
            // Current box color will also update the colors
            setBoxColor(boxColor);
        }
        
        /**
         * Returns true only on a change, which also clears rendered so the caller resubmits the
         * job.
         */
        public boolean setSmoothLighting( boolean b ) {
            if( smoothLighting == b )
                return false;
            this.smoothLighting = b;
            rendered = false;  // Force an update
            return true;
        }
        
        /**
         * x and z stay relative to the view center, while y is absolute: the center height plus
         * the slot offset.
         */
        public void updateOffset( Vec3d worldOffset ) {
        
            // Adjust the build height for positioning
            leafNode.setLocalTranslation((float)worldOffset.x, 
                                         (float)(centerWorld.y + worldOffset.y), 
                                         (float)worldOffset.z );
        }
                
        @Override
        public void runOnWorker() {
        
            // Mark us no longer queued so that a later cancel
            // won't be attempted on a running job.
            queued = false;
        
            long start = System.nanoTime();
            this.leafData = world.getLeaf(leafId);
            long end = System.nanoTime();
            log.debug("Retrieved leaf data in:" + ((end-start)/1000000.0) + " ms");
            if( log.isTraceEnabled() )
                log.trace("loaded(" + leafId + "):" + leafData);
            // Without leaf data, and likewise without fluid data, the job ends early and
            // generatedParts keeps whatever it held before.
            if( leafData == null ) {
                log.error("null leaf data for:" + leafId + " loc:" + leafId.getWorld(null));
                return;
            }

            Node temp;
            // Synchronize on the leaf data while reading its cells
            synchronized(this.leafData) {

                start = System.nanoTime();
                this.fluidData = world.getFluid(leafId);
                end = System.nanoTime();
                log.debug("Retrieved fluid data in:" + ((end-start)/1000000.0) + " ms");
                if( fluidData == null ) {
                    log.error("null fluid data for:" + leafId + " loc:" + leafId.getWorld(null));
                    return;
                }
                // A leaf with neither blocks nor fluid yields null parts, which runOnUpdate shows
                // as empty.
                if( leafData.isEmpty() && fluidData.isEmpty() ) {
                    generatedParts = null;
                    return;
                }
                
                Vec3i offset = leafId.getWorld(null);
                   
                start = System.nanoTime();
                LightData leafLight = world.getLight(leafId);
                // Light is read through a LightNeighborhood built from the world and this leaf's
                // light, and is passed to both generators.
                this.lightData = new LightNeighborhood(world, leafLight);
                end = System.nanoTime();
                log.debug("loaded light data in:" + ((end-start)/1000000.0) + " ms");
                log.trace("loaded light data");

                temp = new Node("Parts:" + leafId);
                if( !leafData.isEmpty() ) {                
                    geomFactory.generateBlocks(temp, leafData.getRawCells(), lightData, smoothLighting);
                }
                // Fluid gets its own child node, and its generator also receives the block cells.
                if( !fluidData.isEmpty() ) {
                    Node fluid = new Node("Fluid:" + leafId);
                    temp.attachChild(fluid);                
                    geomFactory.generateFluid(fluid, fluidData.getRawCells(), leafData.getRawCells(), lightData, smoothLighting);
                }
            }
                        
            // Apply the current fog settings to the new geometry
            fixFog(temp);                         
            // The global wireframe flag is applied to every generated material before the handoff.
            if( wireframe ) {
                temp.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    public void visit( Geometry geom ) {
                        geom.getMaterial().getAdditionalRenderState().setWireframe(true);
                    }
                });
            }            
                  
            // Publishes the finished node under the view's lock, pairing with the read in
            // runOnUpdate.
            synchronized(this) {
                generatedParts = temp;
            }  
        }

        /**
         * Applies a finished job on the update thread. It clears the working entry, skips released
         * views, replaces any previous parts, marks the view rendered in the mask even when empty,
         * and colors the debug box. Returns 1 when it attached non-empty parts, 0 for a released
         * view, and 0.1 otherwise.
         */
        @Override
        public double runOnUpdate() {
        
            // Remove ourselves from the working set
            working.remove(leafId);

            if( released ) {
                // They probably scrolled too far and so we should ignore it
                return 0;
            }
            
            // If we previously had parts then get rid of them
            if( parts != null ) {
                parts.removeFromParent();
            }
            synchronized(this) {
                parts = generatedParts;
            }
            // Even if there were no parts, we're rendered as nothing
            rendered = true;
            updateViewMask(leafId);
            
            // Parts are attached only while leafNode is still in the scene; null parts or a
            // detached node get the empty color.
            if( parts != null && leafNode.getParent() != null ) {
                setBoxColor(filledColor);
                if( !parts.getChildren().isEmpty() ) {
                    leafNode.attachChild(parts);
                    if( !showFlora ) {
                        resetFlora();
                    }
                    return 1;
                } else {
                    return 0.1;
                }
            } else {
                setBoxColor(emptyColor);
            }
    
            return 0.1;
        }
        
        /**
         * When wireDebug is on, debugGeom must already exist. The constructor and resetWireDebug
         * create it before this runs.
         */
        protected void setBoxColor( ColorRGBA color ) {
            this.boxColor = color;
            if( center ) {
                color = ColorRGBA.Red;
            }
            
            if( wireDebug ) {
                // The new color replaces the override of the last call.
                MatParamOverride override = new MatParamOverride(VarType.Vector4, "Color", color);
                debugGeom.clearMatParamOverrides();
                debugGeom.addMatParamOverride(override);            
            }
       }
        
        /**
         * Marks the view so a pending runOnUpdate skips it, and takes its node out of the scene.
         */
        public void release() {
            released = true;
            leafNode.removeFromParent();
        }        
    }

    /**
     * Only queues the leaf id; the view lookup and job submission happen in update, so the
     * listener never touches viewCache.
     */
    private class LeafObserver implements LeafChangeListener {    
    
        @Override
        public void leafChanged( LeafChangeEvent event ) {
            if( log.isTraceEnabled() ) 
                log.trace("leafChanged(" + event + ")");
            updatedLeafIds.add(event.getLeafId());
        }         
    }
}
