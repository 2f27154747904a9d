/*
 * Builds and runs the client side of one game session: it attaches the view, input, terrain and
 * menu child states, registers the world data from the preloader with a client game-system
 * manager, and sets up geometry and shape factories for blocks. Most lookups go through the
 * ConnectionState, which must already be attached, and initialize() fills the fields that the
 * getters return. A string-keyed state machine picks which single UI mode is active and turns the
 * matching child states on and off on enter and exit. Key bindings are added in onEnable and
 * removed in onDisable. exit() winds the session down in a fixed order.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.fsm.StateMachine;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CompositeAppState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.net.TimeState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.ActivationInputState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.BlockTypeSelectionState;
import zenratia.client.view.CharacterAnimationState;
import zenratia.client.view.ClaimViewState;
import zenratia.client.view.ClothingViewState;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.ModelViewState;
import zenratia.client.view.MorphViewState;
import zenratia.client.view.ObjectTextViewState;
import zenratia.client.view.PhysicsDebugState;
import zenratia.client.view.ShellState;
import zenratia.client.view.SoundViewState;
import zenratia.client.view.TerrainMaterials;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.net.DataSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The top level state/setup for a client game session.  This sets up
 * the basic in-game views and child states.
 *
 */
public class GameSessionState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    // A blackboard under which the session state resides for children to easily
    // get
    public static final String SESSION_BLACKBOARD = "session";

    /**
     * Assigned in initialize() from the ConnectionState's services, so it is null until then;
     * getGameSession() and the listener methods depend on initialize() having run.
     */
    private GameSessionClientService session;

    /**
     * Supplies the spawn position, world age, seed, name and block materials during initialize();
     * clearCache() releases it once the background jobs go idle.
     */
    private WorldPreloader preloader;
    private boolean singlePlayer;
    /**
     * Block materials keyed by material name, taken from the preloader; both geometry factories
     * share this same map.
     */
    private Map<String, Material> materials;
    private GeometryFactory geomFactory;
    private GeometryFactory modelGeomFactory;

    /**
     * Material names whose geometry carveIncludes rejects; it is filled once in initialize() with
     * every "light-" material plus a fixed list of names.
     */
    private Set<String> uncarvable = new HashSet<>();
    /**
     * Reads uncarvable on every call rather than copying it, so names added after construction
     * still apply. For example, geometry with the material "glass" gives false, while any material
     * whose name was never added gives true.
     */
    private Predicate<Geometry> carveIncludes = new Predicate<Geometry>() {
        @Override
        public boolean test(Geometry geom) {
            if (uncarvable.contains(geom.getMaterial().getName())) {
                return false;
            }
            return true;
        }

    };
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    /**
     * Created by configureUiStateMachine() during initialize(), which runs before onEnable()
     * starts it; every trigger method relies on this order.
     */
    private StateMachine<String, String> uiFsm;
    private WorldTimeSettingsSystem timeSettings;
    /**
     * Copied from the preloader in initialize(), so it is null before then.
     */
    private String worldName;

    private boolean preloadCached = true;

    /**
     * The three states passed to super are children from the start. That is why initialize() can
     * look up CameraState, MovementState and the "session" BlackboardState without adding them
     * itself.
     */
    public GameSessionState( WorldPreloader preloader, boolean singlePlayer ) {

        super(new MovementState(), new CameraState()
                , new BlackboardState(SESSION_BLACKBOARD));

        this.preloader = preloader;
        this.singlePlayer = singlePlayer;
    }

    public GameSession getGameSession() {
        return session;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }

    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }

    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }

    public ShapeFactoryRegistry<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }

    public Map<String, Material> getBlockMaterials() {
        return materials;
    }

    /**
     * This and the three accessors below look up the ConnectionState on each call. The true flag
     * makes a missing ConnectionState an error rather than a null result.
     */
    public World getWorld() {
        return getState(ConnectionState.class, true).getService(World.class);
    }

    public EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    }

    public DataSession getDataSession() {
        return getState(ConnectionState.class, true).getService(DataSession.class);
    }

    /**
     * This is the connection's remote time source. The game-system manager built in initialize()
     * is instead driven by TimeState's time source.
     */
    public TimeSource getTimeSource() {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }

    public WorldTimeSettingsSystem getTimeSettings() {
        return timeSettings;
    }

    public String getWorldName() {
        return worldName;
    }

    /**
     * Adds the specified listener to the game session.
     */
    public void addGameSessionListener( GameSessionListener l ) {
        // Forwards to the client service, so it requires initialize() to have set session first.
        session.addGameSessionListener(l);
    }

    /**
     * Removes the specified listener from the game session.
     */
    public void removeGameSessionListener( GameSessionListener l ) {
        session.removeGameSessionListener(l);
    }

    /**
     * Releases the preloader's cached data. It is called once from the idle-polling job in
     * initialize(), after the initial load has drained the job queue.
     */
    protected void clearCache() {
        preloader.release();
        preloadCached = false;
    }

    /**
     * Tear-down order matters here. Sounds are stopped first. The FSM is then terminated so the
     * current UI mode's onExit disables its child states. Disabling self runs onDisable, which
     * drops the key bindings. Only after that are network events stopped and the state detached.
     */
    public void exit() {
        log.info("exit()");
        getState(SoundState.class).stopAll(5);

        // T_EXIT is the FSM's default termination, so this works from any UI state and runs that
        // state's exit handler.
        uiFsm.trigger(T_EXIT);

        log.info("disabling self");

        setEnabled(false);

        // Stop listening for network events
        log.info("Triggering network state EXIT");
        // Sent after input is unhooked, so no menu key can reach the FSM once the network side
        // starts shutting down.
        getState(NetworkState.class).trigger("exit");

        log.info("detaching self");

        // Detaching lets the state manager clean up this state and, through it, its children.
        getApplication().getStateManager().detach(this);
    }

    @Override
    protected void initialize( Application app ) {

        log.info("initialize()");

        // A background-retriever child bound to the "regularWorkers" pool; the point-cloud state
        // below uses a separate "backgroundWorkers" pool.
        addChild(new BackgroundRetrieverState("regularWorkers"));

        // The client systems run on TimeState's time source. Both TimeState and ConnectionState
        // must be attached before this session initializes, or the required lookups fail.
        ClientGameSystemManager systems = new ClientGameSystemManager(getState(TimeState.class, true).getTimeSource());
        addChild(new GameSystemsState(systems, false));

        // Systems can reach the entity data, world, spawn point, age and seed by class. These
        // values are taken once here and are not refreshed later.
        systems.register(EntityData.class, getEntityData());
        systems.register(World.class, getWorld());
        systems.register(SpawnPosition.class, preloader.getPlayerStart());
        systems.register(WorldAge.class, preloader.getWorldAge());
        systems.register(WorldSeed.class, preloader.getWorldSeed());
        this.worldName = preloader.getWorldName();

        WorldTime worldTime = new WorldTime();
        systems.register(WorldTime.class, worldTime);

        // One timeSettings instance is shared three ways: it is registered with the systems,
        // passed to EnvironmentState, and exposed through getTimeSettings().
        this.timeSettings = new WorldTimeSettingsSystem();
        systems.register(WorldTimeSettingsSystem.class, timeSettings);

        // This is the "session" blackboard from the constructor's BlackboardState. The terrain,
        // far-terrain, tree and point-cloud states below all receive it and read the World set on
        // it.
        Blackboard blackboard = getState(SESSION_BLACKBOARD
                , BlackboardState.class, true).getBlackboard();

        blackboard.set(World.class, getWorld());

        addChild(new WorldTimeState());
        addChild(new AvatarState());
        addChild(new ActivationInputState());
        addChild(new WorldViewState());
        addChild(new EnvironmentState(timeSettings));
        addChild(new ModelViewState());
        addChild(new ClothingViewState());
        addChild(new MorphViewState());
        addChild(new ObjectTextViewState());
        addChild(new SoundViewState());
        addChild(new ClaimViewState(), true);
        addChild(new WorldMarkerState());
        addChild(new CharacterAnimationState());
        addChild(new TerrainState(blackboard));
        addChild(new FarTerrainState(blackboard));
        addChild(new TreeState(blackboard));
        // The point cloud generates on the "backgroundWorkers" pool, which is kept apart from the
        // "regularWorkers" retriever added above.
        addChild(new PointCloudState(blackboard, true)
                .workerPoolId("backgroundWorkers")
                , true);
        addChild(new HudStatsState(), true);
        addChild(new InGameMenuState(), true);
        addChild(new PlayerMenuState(), true);
        addChild(new BlockTypeSelectionState(), true);

        // Add a box shell to keep the stuff we can't see at bay
        addChild(new ShellState());

        addChild(new HelpMenuState(), true);
        addChild(new FlyOverState(), true);

        addChild(new ContainerViewState(), true);
        addChild(new UserPromptState(), true);

        addChild(new ClientModManagerState());

        // Set a default FOV... for multiplayer this would be server controlled
        getState(CameraState.class).setFieldOfView(GameConstants.DEFAULT_FOV);
        // A near plane of 0.1 and a far plane of 8000 give an 80000:1 depth range, enough to reach
        // the far terrain.
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000);

        // FIXME, we should set walk speed in the server entity on the
        // server and sync it ourselves.
        getState(MovementState.class).setWalkSpeed(1.0);
        getState(MovementState.class).setRunSpeed(2.0);

        // Set terrain materials
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));

        // Set a reasonable point cloud threshold... this should be an
        // optimized value but just going with something that seems to
        // not eat all of the memory... and let the point cloud generators fade
        // in.  This does not prevent the mesh from being loaded in bulk
        getChild(TreeState.class).setClipDistance(3 * 1024f);
        // 3 * 1024 gives a clip distance of 3072 world units for both trees and point clouds.
        getChild(PointCloudState.class).setClipDistance(3 * 1024f);

        // The session is fetched late in initialize(). Nothing above this line may use
        // getGameSession() or the listener methods.
        this.session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);

        // Zero or one hosted game states... if zero then we are connecting to
        // someone else's game.
        HostedGameState host = getState(HostedGameState.class);
        // A HostedGameState exists only when this process hosts the game. In that case a physics
        // debug view is added that is wired to the host.
        if (host != null) {
            // Then we should have the physics debug state... but only one
            addChild(new PhysicsDebugState(host), true);
        }

        materials = preloader.getMaterials();

        // Every block material whose name starts with "light-" is excluded from carving; for
        // example, a "light-red" material would be added here.
        for (String s : materials.keySet()) {
            if (s.startsWith("light-")) {
                // light blocks are always transparent regardless
                uncarvable.add(s);
            }
        }

        // TODO: this is very "magic code" and needs to be better in the long run
        uncarvable.add("leaves");
        uncarvable.add("leaves2");
        uncarvable.add("hay-framed");
        uncarvable.add("hay");
        uncarvable.add("pine-branch");
        uncarvable.add("glass");

        // The two factories share the same material map and differ only in the boolean flag passed
        // in.
        this.geomFactory = new ZenratiaGeometryFactory(false, materials);
        this.modelGeomFactory = new ZenratiaGeometryFactory(true, materials);

        EntityData ed = getState(ConnectionState.class, true).getEntityData();
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        // Built from the same entity data and data session that the accessors above return.
        this.shapeFactory = ShapeRegistryBuilder.clientRegistry(ed, dataSession);

        // Must run inside initialize(), because onEnable() calls uiFsm.start() right after.
        configureUiStateMachine();

        // Sometimes nice to know when we're pretty much done loading
        app.enqueue(() -> {

            // Run some background jobs on the workers.  If they go inactive
            // then we will clear out the preloader cache
            getState(JobState.class).execute(new Job() {
                // The job does nothing on the worker; it exists only to pass through the pool and
                // then check the counts on update.
                public void runOnWorker() {
                }

                public double runOnUpdate() {

                    int queued = getState(JobState.class).getQueuedCount();
                    int active = getState(JobState.class).getActiveCount();

                    log.info("queued:" + queued + "  active:" + active);

                    // "active" will include this job... so "0" queued and "1" active
                    // really means we're idle.
                    // This job counts itself as active, so active <= 1 with nothing queued is
                    // taken as idle. For example, with a pool of 4 and only this job running,
                    // active is 1 and the cache is cleared.
                    if (queued == 0 && active <= 1) {
                        log.info("Done with initial load.");
                        clearCache();
                        return 0;
                    }
                    log.info("Trying again...");
                    // Re-submitting this same job turns it into a polling loop. It keeps cycling
                    // through the pool until the idle test passes, and only then runs
                    // clearCache(), once.
                    getState(JobState.class).execute(this);
                    return 0;
                }
            });
        });
    }

    @Override
    protected void cleanup( Application app ) {
        log.info("cleanup()");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");

        // The composite's own enable logic runs before the FSM starts, so In Game's onEnter acts
        // on children that are already set up.
        super.onEnable();

        // Put ourselves in the "In Game" menu state
        uiFsm.start();

        log.info("uiFsm.isRunning():" + uiFsm.isRunning());
        log.info("uiFsm.currentState:" + uiFsm.getCurrentState());

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        inputMapper.activateGroup(MainGameFunctions.IN_GAME);

        // Delegates are bound by method name, so renaming any of these public methods silently
        // breaks its key. Each name here must also match the removeDelegate call in onDisable.
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        // The player-equipment key opens block type selection.
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");

        inputMapper.addDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.addDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");

    }

    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");

        super.onDisable();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // Mirrors onEnable exactly, with the same function IDs and method names, so the delegates
        // really are removed.
        inputMapper.deactivateGroup(MainGameFunctions.IN_GAME);

        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");

        inputMapper.removeDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.removeDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");

    }

    // FSM special transitions
    public static final String T_EXIT = "exit";
    /**
     * Transition names given to uiFsm. Several "open" triggers also close their own view, because
     * a state's own transition for the same trigger sends it back to In Game.
     */
    public static final String T_RETURN_TO_GAME = "returnToGame";
    
    // Menu shortcut transitions
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";
    public static final String T_CLOSE_PLAYER_BOOK = "closePlayerBook";

    // Inventory of independent containers
    public static final String T_OPEN_CONTAINER_VIEW = "openContainerView";

    // View-centric transitions    
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu";
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    public static final String T_OPEN_PROMPT = "openPrompt";
    public static final String T_CLOSE_PROMPT = "closePrompt";
    
    public static final String T_OPEN_MISC_POPUP = "openMiscPopup";
    public static final String T_CLOSE_MISC_POPUP = "closeMiscPopup";
    
    /**
     * State IDs for uiFsm. toggleMap, toggleJournal and closePrompt compare the current state's ID
     * against these strings.
     */
    public static final String STATE_IN_GAME = "In Game";
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_CONTAINER_VIEW = "Container View";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type";
    public static final String STATE_HELP = "Help";
    public static final String STATE_PROMPT = "Prompt";
    public static final String STATE_BOOK_PROMPT = "Book Prompt";
    public static final String STATE_MISC_POPUP = "Misc. Popup";

    /**
     * The single path into the UI state machine. Every open, close and toggle method below goes
     * through it.
     */
    public void trigger( String transition ) {
        uiFsm.trigger(transition);
    }

    public void openGameMenu() {
        trigger(T_OPEN_GAME_MENU);
    }

    public void openPlayerMenu() {
        log.info("openPlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_OPEN_PLAYER_BOOK);
    }

    public void closePlayerMenu() {
        log.info("closePlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_CLOSE_PLAYER_BOOK);
    }

    public void toggleMap() {
        log.info("toggleMap() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);

        // There are three cases. If the book is not open, it opens on the Map page. If the book is
        // open on Map, it closes. If the book is open on another page, it switches to Map. From
        // Book Prompt the first case applies, and T_OPEN_PLAYER_BOOK is the default transition
        // there, so the book reopens.
        if (!STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Map");
        } else if (getState(PlayerMenuState.class).isSelected("Map")) {
            trigger(T_CLOSE_PLAYER_BOOK);
        } else {
            getState(PlayerMenuState.class).selectSubmenu("Map");
        }
    }

    public void toggleJournal() {
        log.info("toggleJournal() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);

        // Same three-way logic as toggleMap, applied to the "Journal" page.
        if (!STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Journal");
        } else if (getState(PlayerMenuState.class).isSelected("Journal")) {
            trigger(T_CLOSE_PLAYER_BOOK);
        } else {
            getState(PlayerMenuState.class).selectSubmenu("Journal");
        }
    }

    /**
     * Closes the whole player book whatever page is showing; from states without a close-book
     * transition, this trigger has no target.
     */
    public void closeMap() {
        trigger(T_CLOSE_PLAYER_BOOK);
    }

    public void openInventory() {
        trigger(T_OPEN_CONTAINER_VIEW);
    }

    public void openPrompt() {
        trigger(T_OPEN_PROMPT);
    }

    public void closePrompt() {
        // Only acts in the plain Prompt state. In Book Prompt this method does nothing, so
        // reaching that state's close-prompt transition back to Player Book needs
        // trigger(T_CLOSE_PROMPT) directly.
        if (STATE_PROMPT.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_CLOSE_PROMPT);
        }
    }

    public void selectBlockType() {
        trigger(T_SELECT_TYPE);
    }

    public void openHelp() {
        trigger(T_OPEN_HELP);
    }

    /**
     * The popup shown in Misc. Popup mode. It is removed from the scene and cleared when that mode
     * exits, and replaced when openMiscPopup is called again.
     */
    private Spatial miscPopup;

    /**
     * Removes any previous popup from its parent before storing the new one, so at most one is
     * ever held. The new popup is not attached here.
     */
    public void openMiscPopup( Spatial popup ) {
        if (miscPopup != null) {
            miscPopup.removeFromParent();
        }
        this.miscPopup = popup;
        trigger(T_OPEN_MISC_POPUP);
    }

    public void closeMiscPopup() {
        trigger(T_CLOSE_MISC_POPUP);
    }

    protected void configureUiStateMachine() {
        log.info("configureUiStateMachine()");

        // Raw StateMachine; the generic types come from the uiFsm field.
        this.uiFsm = new StateMachine();

        // The exit trigger ends the machine from any state; exit() uses it.
        uiFsm.addDefaultTermination(T_EXIT);

        // Default transitions that apply from any state
        uiFsm.addDefaultTransition(T_RETURN_TO_GAME, STATE_IN_GAME);
        // Defaults apply from every state. For example, T_OPEN_GAME_MENU while in Help moves to
        // Game Menu, and Help's onExit hides the help view first.
        uiFsm.addDefaultTransition(T_OPEN_GAME_MENU, STATE_GAME_MENU);
        uiFsm.addDefaultTransition(T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK);
        uiFsm.addDefaultTransition(T_OPEN_CONTAINER_VIEW, STATE_CONTAINER_VIEW);
        uiFsm.addDefaultTransition(T_OPEN_SETTINGS_MENU, STATE_SETTINGS);
        uiFsm.addDefaultTransition(T_SELECT_TYPE, STATE_SELECT_TYPE);
        uiFsm.addDefaultTransition(T_OPEN_HELP, STATE_HELP);
        uiFsm.addDefaultTransition(T_OPEN_PROMPT, STATE_PROMPT);
        uiFsm.addDefaultTransition(T_OPEN_MISC_POPUP, STATE_MISC_POPUP);
       
        // onEnable() enters this state when it starts the FSM.
        uiFsm.setStart(STATE_IN_GAME);

        // Overrides the default for the same trigger, so pressing the game-menu key while in Game
        // Menu returns to In Game.
        uiFsm.getState(STATE_GAME_MENU).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);        
        // In the player book, the open-book key closes it again. A prompt here goes to Book Prompt
        // rather than Prompt, which keeps the book visible underneath.
        uiFsm.getState(STATE_PLAYER_BOOK).addTransition(T_OPEN_PLAYER_BOOK, STATE_IN_GAME)
                                         .addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                                         .addTransition(T_CLOSE_PLAYER_BOOK, STATE_IN_GAME);        
        uiFsm.getState(STATE_CONTAINER_VIEW).addTransition(T_OPEN_CONTAINER_VIEW, STATE_IN_GAME);
        // Repeating T_OPEN_PROMPT stays in Book Prompt, and T_CLOSE_PROMPT returns to the book
        // instead of to In Game.
        uiFsm.getState(STATE_BOOK_PROMPT).addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                                         .addTransition(T_CLOSE_PROMPT, STATE_PLAYER_BOOK);
        // The settings screen closes with the game-menu key and goes straight to In Game, not back
        // to Game Menu.
        uiFsm.getState(STATE_SETTINGS).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);        
        uiFsm.getState(STATE_SELECT_TYPE).addTransition(T_SELECT_TYPE, STATE_IN_GAME);        
        uiFsm.getState(STATE_HELP).addTransition(T_OPEN_HELP, STATE_IN_GAME);        
        uiFsm.getState(STATE_PROMPT).addTransition(T_CLOSE_PROMPT, STATE_IN_GAME);
        uiFsm.getState(STATE_MISC_POPUP).addTransition(T_CLOSE_MISC_POPUP, STATE_IN_GAME);
                
        // Movement and activation input are live only in In Game, so every other UI mode freezes
        // player control simply by leaving this state.
        uiFsm.getState(STATE_IN_GAME).onEnter(() -> {
                                            getState(MovementState.class).setEnabled(true);
                                            getState(ActivationInputState.class).setEnabled(true);
                                         })
                                     .onExit(() ->{
                                            getState(MovementState.class).setEnabled(false);
                                            getState(ActivationInputState.class).setEnabled(false);
                                         });
        uiFsm.getState(STATE_GAME_MENU).onEnter(() -> getState(InGameMenuState.class).setEnabled(true))
                                       .onExit(() -> getState(InGameMenuState.class).setEnabled(false));
        uiFsm.getState(STATE_PLAYER_BOOK).onEnter(() -> getState(PlayerMenuState.class).setEnabled(true))
                                         .onExit(() -> getState(PlayerMenuState.class).setEnabled(false));
        // Container View also enables the prompt state, so prompts can appear over the inventory
        // without changing the FSM state.
        uiFsm.getState(STATE_CONTAINER_VIEW).onEnter(() -> { 
                                                getState(ContainerViewState.class).setEnabled(true); 
                                                getState(UserPromptState.class).setEnabled(true); 
                                            })
                                            .onExit(() -> { 
                                                getState(ContainerViewState.class).setEnabled(false); 
                                                getState(UserPromptState.class).setEnabled(false); 
                                            });
        // PlayerMenuState is re-enabled on entry because leaving Player Book ran its onExit, which
        // disabled the menu.
        uiFsm.getState(STATE_BOOK_PROMPT).onEnter(() -> { 
                                                getState(PlayerMenuState.class).setEnabled(true); 
                                                getState(UserPromptState.class).setEnabled(true); 
                                            })
                                            .onExit(() -> { 
                                                getState(PlayerMenuState.class).setEnabled(false); 
                                                getState(UserPromptState.class).setEnabled(false); 
                                            });
        uiFsm.getState(STATE_SETTINGS).onEnter(() -> {
                                                // To handle displaying a popup menu
                                                // correctly, we have to center it 
                                                // explicitly ourselves ahead of time.
                                                // When move/resize events come, we
                                                // switch over to manual position control.
                                                getState(GameSettingsState.class).setCentered(false);
                                                getState(GameSettingsState.class).setEnabled(true);
                                            })
                                      .onExit(() ->{
                                                // Centering is set back to true on exit, so the next
                                                // entry's setCentered(false) starts again from a
                                                // known value.
                                                getState(GameSettingsState.class).setEnabled(false);
                                                getState(GameSettingsState.class).setCentered(true);
                                            });        
        // Entry calls open() rather than setEnabled(true), while exit only disables the state.
        uiFsm.getState(STATE_SELECT_TYPE).onEnter(() -> getState(BlockTypeSelectionState.class).open())
                                                      .onExit(() -> getState(BlockTypeSelectionState.class).setEnabled(false));
        uiFsm.getState(STATE_HELP).onEnter(() -> getState(HelpMenuState.class).setEnabled(true))
                                      .onExit(() -> getState(HelpMenuState.class).setEnabled(false));
        uiFsm.getState(STATE_PROMPT).onEnter(() -> getState(UserPromptState.class).setEnabled(true))
                                      .onExit(() -> getState(UserPromptState.class).setEnabled(false));
        // This mode has no entry action. Its exit drops the popup from the scene graph and clears
        // the reference, whichever trigger caused the exit.
        uiFsm.getState(STATE_MISC_POPUP)
                                      .onExit(() -> {
                                                    if (miscPopup != null) {
                                                        miscPopup.removeFromParent();
                                                        miscPopup = null;
                                                    }
                                                });
    }
}
