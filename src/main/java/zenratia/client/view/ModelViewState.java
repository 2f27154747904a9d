package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.AttachmentControl;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mathd.trans.TransitionBuffer;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.ColliderlessMesh;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.mworld.CellChangeEvent;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.transaction.CellEdit;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.ObjectName;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    /**
     * Newly added static and large models get a MarkVisible queued this many timeSource ticks
     * after the current time, and their spatials stay culled until it fires.
     */
    private static final long VIS_DELAY = 100_000_000;

    private WorldViewState worldState;
    private EntityData ed;

    /**
     * Avatar position; update polls it each frame and calls updateViewPosition only when it has
     * changed.
     */
    private VersionedReference<Vec3d> posRef;

    /**
     * Priority pool that builds spatials; lowWorkers only runs LightingUpdater queries.
     */
    private JobState workers;
    private JobState lowWorkers;
    /**
     * Physics grid that defines centerCell and the SpawnPosition bin ids used in resetModelFilter.
     */
    private Grid grid = GameConstants.PHYSICS_GRID;

    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    private SpatialFactory modelFactory;
    private GeometryFactory geomFactory;

    /**
     * Parent of every model spatial that has no scene-graph parent model; pickObject casts rays
     * through its pick method, not collideWith.
     */
    private ObjectRootNode objectRoot;

    private WorldListener worldListener = new WorldListener();
    /**
     * World cells whose light changed. lightingChanged fills it on the update thread (via enqueue)
     * and update drains it, so it is only touched on one thread.
     */
    private Set<Vec3i> lightingChanges = new HashSet<>();

    /**
     * Replaced by the forced updateViewPosition call at the end of initialize.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * World coordinates of centerCell's origin; spatials attached directly to objectRoot are
     * translated by world position minus this value, and picks convert back by adding it.
     */
    private Vec3i centerWorld;

    private TimeSource timeSource;

    private MobContainer mobs;
    private ModelContainer models;
    private LargeModelContainer largeModels;
    private ComponentFilter<SpawnPosition> positionFilter;

    /**
     * Models created through getStandIn, kept so resetRelativeCoordinates also re-offsets them.
     */
    private DynArray<ModelImpl> standIns = new DynArray<>(ModelImpl.class);

    /**
     * update stops at the first entry that is not yet due, so it relies on entries arriving in
     * time order; each is stamped with the current time plus the same VIS_DELAY, which keeps that
     * order while the time source does not go backward.
     */
    private LinkedList<MarkVisible> markerQueue = new LinkedList<>();

    /**
     * Only x and z are set and compared; y stays 0.
     */
    private Vec3i modelCenter = new Vec3i();
    private Vec3i largeModelCenter = new Vec3i();
    /**
     * Radius 1 gives a (1*2+1) by (1*2+1) = 3x3 block of bins around modelCenter; lobGridRadius
     * does the same for large objects.
     */
    private int modelGridRadius = 1;
    private int lobGridRadius = 1;
    private ComponentFilter[][] gridFilters;
    private ComponentFilter[][] largeGridFilters;

    /**
     * One ModelImpl per entity, shared by the mob, static and large containers and by getStandIn;
     * useCount tracks how many of them hold it, and the entry is removed when it falls to zero.
     */
    private Map<EntityId, ModelImpl> modelIndex = new HashMap<>();

    /**
     * A copy-on-write list, so fireModelCreated can iterate it from worker threads while the
     * update thread adds or removes listeners.
     */
    private List<ModelViewListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * All four holders are created together only when a DebugHudState exists, so update tests just
     * mobCount before setting all four.
     */
    private VersionedHolder<String> mobCount;
    private VersionedHolder<String> modelCount;
    private VersionedHolder<String> largeModelCount;
    private VersionedHolder<String> spatialCount;

    public ModelViewState() {
    }

    public Node getObjectRoot() {
        return objectRoot;
    }

    // Get or create the Model that represents the given
    // entity ID.
    public Model getStandIn(EntityId entityId, boolean create) {
        ModelImpl model = modelIndex.get(entityId);
        // An existing model is returned without a new acquire or visibility mark; only a newly
        // created one gets acquired, marked visible once and tracked in standIns.
        if (model == null && create) {
            model = getModel(entityId, create);
            model.markVisible();
            standIns.add(model);
        }
        return model;
    }

    // Not sure if this is really even useful
    public Model releaseStandIn(EntityId entityId) {
        // releaseModel drops one use; the model leaves standIns only when no holder is left.
        ModelImpl model = releaseModel(entityId);
        if (model != null) {
            if (model.useCount <= 0) {
                standIns.remove(model);
            }
        }
        return model;
    }

    /**
     * Returns the spatial currently in the scene, which is null until the first background build
     * has been swapped in by runOnUpdate.
     */
    public Spatial getModel(EntityId entityId) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.info.spatial;
    }

    /**
     * Returns an existing spatial immediately. Otherwise it builds one on a worker without
     * registering it in modelIndex, so repeated calls build separate spatials. If the entity has
     * no ShapeInfo, info stays null and the callback is not called.
     */
    public void createSpatial(EntityId entityId, Consumer<Spatial> callback) {

        Spatial model = getModel(entityId);
        if (model != null) {
            callback.accept(model);
            return;
        }

        // The callback fires from runOnUpdate, only after runOnWorker has built a spatial;
        // fireModelCreated goes out from the worker thread first.
        workers.execute(new Job() {

            private ModelInfo info;

            @Override
            public void runOnWorker() {
                ShapeInfo shape = ed.getComponent(entityId, ShapeInfo.class);
                if (shape == null) {
                    // No model representation for this entity
                    return;
                }
                info = new ModelInfo(entityId);
                info.updateShapeInfo(shape, ed);
                String shapeName = info.shapeInfo.getShapeName(ed);

                Mass mass = null;
                info.shape = shapeFactory.createShape(shapeName, shape.getScale(), mass);
                info.spatial = createModel(info);

                fireModelCreated(info);
            }

            @Override
            public double runOnUpdate() {
                // Notify the callback directly for now
                if (info != null) {
                    callback.accept(info.spatial);
                }
                return 0;
            }

        }, -1);
    }

    /**
     * worldPos and worldRot are the last values passed to setWorldPosition, either from a
     * SpawnPosition or from a mob's interpolated transition; both are null before the first
     * position.
     */
    public Vec3d getModelPosition(EntityId entityId) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.worldPos;
    }

    public Quatd getModelRotation(EntityId entityId) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.worldRot;
    }

    /**
     * ObjectName wins over Name; defaultValue is used only when the entity has neither component.
     */
    protected String getObjectName(EntityId entityId, String defaultValue) {
        ObjectName on = ed.getComponent(entityId, ObjectName.class);
        if (on != null) {
            return on.getName(ed);
        }

        Name name = ed.getComponent(entityId, Name.class);
        if (name != null) {
            return name.getName();
        }

        return defaultValue;
    }

    /**
     * Walks up from a hit geometry to the nearest ancestor carrying "oid" user data, which is the
     * spatial that createModel tags for rigged models; returns null if the walk reaches a
     * parentless spatial without finding one.
     */
    protected Spatial findPickedSpatial(Spatial spatial) {
        Long oid = spatial.getUserData("oid");
        if (oid != null) {
            return spatial;
        }
        if (spatial.getParent() != null) {
            return findPickedSpatial(spatial.getParent());
        }

        return null;
    }

    public PickedObject pickObject(EntityId skip, Vec3d dir, double limit) {
        // Picks from the current view position
        return pickObject(skip, posRef.get(), dir, limit);
    }

    public PickedObject pickObject(EntityId skip, Vec3d world, Vec3d dir, double limit) {

        if (log.isDebugEnabled()) {
            log.debug("pickObject(" + skip + ", " + world + ", " + dir + ", " + limit + ")");
            log.debug("centerCell:" + centerCell + "  centerWorld:" + centerWorld
                    + "  modelCenter:" + modelCenter);
        }

        // Moves the ray into objectRoot's space; for example, with centerWorld (64, 0, 32) a world
        // start of (70, 5, 40) becomes (6, 5, 8).
        Vec3d start = world.subtract(centerWorld.toVec3d());
        if (log.isDebugEnabled()) {
            log.debug("start:" + start);
        }

        Ray ray = new Ray(start.toVector3f(), dir.toVector3f());
        ray.setLimit((float) limit);

        CollisionResults crs = new CollisionResults();
        // The overridden pick runs Node's real collision test, which the root's collideWith does
        // not.
        objectRoot.pick(ray, crs);

        // jME's CollisionResults iterator yields hits sorted nearest first, so the first hit that
        // is not skipped is the closest pickable object.
        for (CollisionResult cr : crs) {
            if (log.isDebugEnabled()) {
                log.debug("pickObject() cr:" + cr);
            }

            Spatial picked = findPickedSpatial(cr.getGeometry());
            if (log.isDebugEnabled()) {
                log.debug("pickObject()  picked:" + picked);
            }
            if (picked != null) {
                Long oid = picked.getUserData("oid");

                EntityId entityId = new EntityId(oid);

                // Hits on the skip entity are passed over and the next-nearest hit is checked.
                if (Objects.equals(skip, entityId)) {
                    continue;
                }

                Vector3f cp = cr.getContactPoint();
                if (log.isDebugEnabled()) {
                    log.debug("pickObject() cp:" + cp + "  id:" + entityId);
                }

                // Converts the contact point back to world space by adding centerWorld again.
                Vec3d pos = new Vec3d(cp).add(centerWorld);

                Vec3d normal = new Vec3d(cr.getContactNormal());
                double dist = cr.getDistance();

                return new PickedObject(entityId, pos, normal, dist);
            }
        }

        return null;
    }

    public void addModelViewListener(ModelViewListener l) {
        listeners.add(l);

        // Initialize it to the appropriate filter for the
        // current player location.  This will cause the
        // listener to get exactly the entities needed and
        // it can register to be watched for changing filters.
        l.setPositionFilter(positionFilter);
    }

    public void removeModelViewListener(ModelViewListener l) {
        listeners.remove(l);
    }

    protected Node getRoot() {
        return ((SimpleApplication) getApplication()).getRootNode();
    }

    /**
     * Order matters here: the containers must exist before resetModelFilter calls
     * models.setFilter, and posRef must exist before update first polls it. getState with true
     * throws if the named worker pools or WorldViewState are absent.
     */
    protected void initialize(Application app) {
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        modelFactory = new SpatialFactory(geomFactory, getState(GameSessionState.class).getCarveIncludes());
        ed = getState(GameSessionState.class).getEntityData();
        timeSource = getState(GameSessionState.class).getTimeSource();
        objectRoot = new ObjectRootNode("objectRoot");
        worldState = getState(WorldViewState.class, true);
        worldState.addCellChangeListener(worldListener);

        workers = getState("priorityWorkers", JobState.class, true);
        lowWorkers = getState("backgroundWorkers", JobState.class, true);

        DebugHudState debug = getState(DebugHudState.class);
        if (debug != null) {
            // Create some debug values
            mobCount = debug.createDebugValue("Mobs", DebugHudState.Location.Right);
            modelCount = debug.createDebugValue("Statics", DebugHudState.Location.Right);
            largeModelCount = debug.createDebugValue("Lobs", DebugHudState.Location.Right);
            spatialCount = debug.createDebugValue("Spatials", DebugHudState.Location.Right);
        }

        shapeFactory = getState(GameSessionState.class).getShapeFactory();

        // Kinds of mobs...  they might be more like other
        // entities but "for now"...
        mobs = new MobContainer(ed);

        // All of the static stuff
        models = new ModelContainer(ed);

        // The large objects are treated separately
        largeModels = new LargeModelContainer(ed);
        // Builds the filter for modelCenter's starting x = z = 0; updateViewPosition below
        // rebuilds it only if the avatar's column differs.
        resetModelFilter();

        posRef = getState(AvatarState.class).createPositionReference();
        // Forced, so centerCell and centerWorld get set even if the avatar's cell equals the
        // starting centerCell.
        updateViewPosition(posRef.get(), true);
    }

    /**
     * Unregisters the cell listener and debug values; the containers are stopped in onDisable, not
     * here.
     */
    protected void cleanup(Application app) {
        worldState.removeCellChangeListener(worldListener);

        DebugHudState debug = getState(DebugHudState.class);
        if (debug != null) {
            // Not sure this is needed
            debug.removeDebugValue("Mobs");
            debug.removeDebugValue("Statics");
            debug.removeDebugValue("Lobs");
            debug.removeDebugValue("Spatials");
        }
    }

    /**
     * Attaches the object root, then starts the containers so they begin tracking their entity
     * sets and creating models.
     */
    protected void onEnable() {
        getRoot().attachChild(objectRoot);

        mobs.start();
        models.start();
        largeModels.start();
    }

    @Override
    public void update(float tpf) {
        // Runs first so that centerWorld and the filters are current before the containers apply
        // this frame's entity changes.
        if (posRef.update()) {
            updateViewPosition(posRef.get(), false);
        }

        mobs.update();
        models.update();
        largeModels.update();

        long time = timeSource.getTime();

        // Every mob is interpolated from its transition buffer at the same time-source time.
        for (Mob mob : mobs.getArray()) {
            mob.update(time);
        }

        // Process the visibility marker queue
        // Yes... ungraceful
        while (!markerQueue.isEmpty()) {
            MarkVisible marker = markerQueue.peek();
            if (marker.visibleTime > time) {
                break;
            }
            marker = markerQueue.poll();
            marker.update();
        }

        // Only models from the static container are checked against the batch; mobs and large
        // objects are relit through setWorldPosition and checkLighting when their cell changes.
        if (!lightingChanges.isEmpty()) {
            for (ModelImpl model : models.getArray()) {
                model.updateLighting(lightingChanges);
            }
            lightingChanges.clear();
        }

        if (mobCount != null) {
            mobCount.setObject(String.valueOf(mobs.size()));
            modelCount.setObject(String.valueOf(models.size()));
            largeModelCount.setObject(String.valueOf(largeModels.size()));
            spatialCount.setObject(String.valueOf(modelIndex.size()));
        }
    }

    protected void onDisable() {
        log.info("shutting down");
        objectRoot.removeFromParent();
        mobs.stop();
        models.stop();
        largeModels.stop();
    }

    /**
     * Recomputes the view anchor when the avatar changes physics cell. For example, if cells were
     * 32 units wide, an avatar at (70, 5, 40) lies in cell (2, 0, 1) with centerWorld (64, 0, 32);
     * moving to (100, 5, 40) gives cell (3, 0, 1), so every static spatial is re-offset and the
     * column filter is rebuilt.
     */
    protected void updateViewPosition(Vec3d center, boolean forceUpdate) {

        Vec3i newCenter = grid.worldToCell(center);
        if (!forceUpdate && newCenter.equals(centerCell)) {
            return;
        }
        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
        log.info("centerWorld:" + centerWorld);

        // Reset the current relative positions for all models
        resetRelativeCoordinates();

        // Only x and z are compared, so crossing a cell vertically re-offsets spatials but keeps
        // the same column filter.
        if (modelCenter.x != centerCell.x || modelCenter.z != centerCell.z) {
            modelCenter.x = centerCell.x;
            modelCenter.z = centerCell.z;
            resetModelFilter();
        }

        // The large-object cell is taken from centerWorld, the physics cell origin, not from the
        // raw avatar position.
        Vec3i largeCenter = GameConstants.LARGE_OBJECT_GRID.worldToCell(centerWorld.toVec3d());
        if (largeModelCenter.x != largeCenter.x
                || largeModelCenter.z != largeCenter.z) {
            largeModelCenter.x = largeCenter.x;
            largeModelCenter.z = largeCenter.z;
            resetLargeModelFilter();
        }
    }

    /**
     * Mobs are not visited because Mob.update repositions them every frame, and dynamic models
     * return early from updateRelativePosition.
     */
    protected void resetRelativeCoordinates() {
        for (ModelImpl m : models.getArray()) {
            m.updateRelativePosition();
        }
        for (ModelImpl m : largeModels.getArray()) {
            m.updateRelativePosition();
        }
        for (ModelImpl m : standIns.getArray()) {
            m.updateRelativePosition();
        }
    }

    public ComponentFilter<SpawnPosition> getPositionFilter() {
        return positionFilter;
    }

    /**
     * Builds one binId equality filter per column in the 3x3 block and ORs them. For example,
     * modelCenter x = 5, z = -2 covers x 4..6 and z -3..-1, nine ids in all; the result becomes
     * the static container's filter and is pushed to every listener.
     */
    protected void resetModelFilter() {

        log.info("resetModelFilter()");

        int size = modelGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];

        int xOffset = modelCenter.x - modelGridRadius;
        int zOffset = modelCenter.z - modelGridRadius;
        int index = 0;
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        ComponentFilter filter = Filters.or(SpawnPosition.class, filters);
        models.setFilter(filter);

        positionFilter = filter;
        fireFilterChanged(positionFilter);
    }

    /**
     * Same layout as resetModelFilter but on LARGE_OBJECT_GRID, matching LargeGridCell.cellId;
     * this filter goes only to largeModels and is not sent to listeners.
     */
    protected void resetLargeModelFilter() {
        int size = lobGridRadius * 2 + 1;
        largeGridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];

        int xOffset = largeModelCenter.x - lobGridRadius;
        int zOffset = largeModelCenter.z - lobGridRadius;
        int index = 0;
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                long id = GameConstants.LARGE_OBJECT_GRID.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(LargeGridCell.class, "cellId", id);
                largeGridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }

        largeModels.setFilter(Filters.or(LargeGridCell.class, filters));
    }

    protected void fireModelCreated(ModelInfo info) {
        // Not sure we want to call this directly from a
        // background thread.  Listeners may need to wait
        // until the model is on the scene graph before
        // they do more work, for example.
        for (ModelViewListener l : listeners) {
            l.modelCreated(info);
        }
    }

    protected void fireModelUpdated(ModelInfo info) {
        for (ModelViewListener l : listeners) {
            l.modelCreated(info);
        }
    }

    /**
     * Called from releaseModel once, when the last holder lets go of the model.
     */
    protected void fireModelReleased(ModelInfo info) {
        for (ModelViewListener l : listeners) {
            l.modelReleased(info);
        }
    }

    protected void fireFilterChanged(ComponentFilter<SpawnPosition> filter) {
        for (ModelViewListener l : listeners) {
            l.setPositionFilter(filter);
        }
    }

    /**
     * Runs on worker threads. Rigged shapes load a j3o asset named after the full shape name, are
     * tagged with the entity id under "oid" for picking and are configured by their rig type;
     * every other shape goes through SpatialFactory.
     */
    protected Spatial createModel(ModelInfo info) {

        Spatial result;

        if (info.shape instanceof RigShape) {

            String assetName = info.shapeName.getFullName();
            assetName += ".j3o";

            result = getApplication().getAssetManager().loadModel(assetName);
            result.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            result.setUserData("oid", info.entityId.getId());
            info.spatial = result;

            ((SpatialRigType) ((RigShape) info.shape).getRigType()).configureSpatial(result);

        } else {

            result = modelFactory.createModel(info);
        }

        // Used as a label; falls back to the composite shape string plus ":" plus the entity id
        // when the entity has no name component.
        result.setUserData("objectName", getObjectName(info.entityId, info.shapeName.toCompositeString() + ":" + info.entityId));

        return result;
    }

    /**
     * Each call adds one use, even when the model already exists, and must be balanced by one
     * releaseModel. For example, an entity that is both a mob and a static object ends with
     * useCount 2.
     */
    protected ModelImpl getModel(EntityId entityId, boolean create) {
        if (log.isTraceEnabled()) {
            log.trace("getModel(" + entityId + ")");
        }
        ModelImpl result = modelIndex.get(entityId);
        if (result == null && create) {
            result = new ModelImpl(entityId);
            modelIndex.put(entityId, result);
        }
        result.acquire();
        return result;
    }

    /**
     * The entry leaves modelIndex and listeners are told only when release reports that no uses
     * remain; an unknown id is logged and null is returned.
     */
    protected ModelImpl releaseModel(EntityId entityId) {
        if (log.isTraceEnabled()) {
            log.trace("releaseModel(" + entityId + ")");
        }
        ModelImpl result = modelIndex.get(entityId);
        if (result == null) {
            log.warn("Releasing model that has not been acquired:" + entityId);
        } else {
            if (result.release()) {
                modelIndex.remove(entityId);
                fireModelReleased(result.info);
            }
        }
        return result;
    }

    /**
     * Half-height of a box, or the radius of a sphere; any other bounding volume gives 0.
     */
    public static float getOffset(BoundingVolume bv) {
        if (bv instanceof BoundingBox) {
            return ((BoundingBox) bv).getYExtent();
        }
        if (bv instanceof BoundingSphere) {
            return ((BoundingSphere) bv).getRadius();
        }
        return 0;
    }

    /**
     * Each edit's cell location is relative to the changed leaf, so adding the leaf's world
     * position gives the world cell; the set merges duplicate cells from repeated events before
     * update runs.
     */
    protected void lightingChanged(Vec3i world, CellEdit[] changes) {
        for (CellEdit edit : changes) {
            // We just collect all of the lighting changes and then check
            // appropriate models in update()
            lightingChanges.add(world.add(edit.getCellLocation()));
        }
    }

    /**
     * Per-entity model state. As a Job, setShape queues it: runOnWorker builds backgroundSpatial
     * off-thread and runOnUpdate swaps it into info.spatial on the update thread, then reapplies
     * position, visibility and lighting.
     */
    private class ModelImpl implements Model, Job {

        private ModelInfo info; // has the actual spatial
        /**
         * Written on a worker thread and read by runOnUpdate, hence volatile.
         */
        private volatile Spatial backgroundSpatial;
        /**
         * Set on the worker when only the add-ons changed, and cleared by runOnUpdate after it
         * notifies listeners.
         */
        private volatile boolean addOnsUpdated;
        /**
         * Shape name that backgroundSpatial was last built for; runOnWorker compares it to decide
         * whether a rebuild is needed.
         */
        private ShapeName lastShapeName;
        private int useCount;
        /**
         * True while a Mob drives the spatial each frame; updateRelativePosition does nothing
         * then.
         */
        private boolean dynamic;
        /**
         * Large objects skip the 512-unit distance guard in checkLighting.
         */
        private boolean largeObject;
        /**
         * Last SpawnPosition, reapplied when a rebuilt spatial is swapped in.
         */
        private SpawnPosition pos;
        /**
         * Sum of visibility marks from getStandIn, mobs, MarkVisible and setVisible; the spatial
         * is shown only while it is above zero.
         */
        private int visibleCount;
        private Vec3d worldPos;
        private Quatd worldRot;
        /**
         * Integer world cell used for lighting lookups; null until setWorldPosition first computes
         * it.
         */
        private Vec3i worldCell;
        /**
         * Starts at UNSET_LIGHTING so that the first real light value is not dropped by the
         * equality check in setLighting.
         */
        private int lighting = UNSET_LIGHTING;
        private AttachmentPoint centerOfMass;
        private ModelImpl parentModel;
        /**
         * One color object handed to every LocalLighting material by rewireLocalLighting;
         * setLighting changes this object in place instead of resetting the parameter.
         */
        private ColorRGBA localLighting = new ColorRGBA();
        private LightingUpdater lightingUpdater = new LightingUpdater(this);

        public ModelImpl(EntityId entityId) {
            this.info = new ModelInfo(entityId);
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: new ModelImpl(" + info.entityId + ")");
            }
        }

        /**
         * Under a parent model, lighting is copied from the parent; with no parent it is looked up
         * again from worldCell.
         */
        protected void setParent(ModelImpl parent) {
            log.info("setParent(" + parent + ")");
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " setParent(" + parent + ")");
            }
            this.parentModel = parent;
            if (parentModel != null) {
                setLighting(parentModel.lighting);
            } else {
                checkLighting();
            }
        }

        public void setLargeObject(boolean flag) {
            this.largeObject = flag;
        }

        public EntityId getEntityId() {
            return info.entityId;
        }

        public void acquire() {
            useCount++;
        }

        /**
         * Returns true once no uses remain, including when the count goes below zero, and detaches
         * the spatial then so it leaves the scene before modelIndex forgets it.
         */
        public boolean release() {
            useCount--;
            if (useCount <= 0) {
                if (info.spatial != null) {
                    info.spatial.removeFromParent();
                }
                return true;
            }
            return false;
        }

        @Override
        public void setShape(ShapeInfo shapeInfo) {

            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " setShape(" + shapeInfo + ")");
            }

            // When updateShapeInfo reports no change, no rebuild job is queued.
            if (!info.updateShapeInfo(shapeInfo, ed)) {
                return;
            }

            // Queues this model on the priority workers; runOnWorker and then runOnUpdate follow.
            workers.execute(this, -1);

            if (log.isTraceEnabled()) {
                if (info.shapeInfo != null) {
                    log.trace(info.entityId + ".setShape(" + info.shapeName + ")");
                } else {
                    log.trace(info.entityId + ".setShape(" + null + ")");
                }
            }
        }

        @Override
        public void runOnWorker() {
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " runOnWorker()");
            }

            // When a spatial already exists for the same full name, no new one is built; if only
            // the add-on list differs, the flag makes runOnUpdate send an update for the existing
            // spatial.
            if (backgroundSpatial != null && lastShapeName != null
            && lastShapeName.getFullName().equals(info.shapeName.getFullName())) {

                // The full shape name with addons is a composite
                // of the base shape name and all of the addon names that
                // follow.  We keep the same spatial so if the base name is
                // the same and the complete addons is different, we can
                // know that just the addOns are different.
                if (!info.shapeName.getAddOns().equals(lastShapeName.getAddOns())) {
                    addOnsUpdated = true;
                    lastShapeName = info.shapeName;
                }
                return;
            }
            lastShapeName = info.shapeName;

            Mass mass = null;
            backgroundSpatial = null;
            String s = info.shapeInfo.getShapeName(ed);
            // Builds the physics shape with the model's mass and scale; createModel uses it to
            // choose between the rigged and factory paths.
            info.shape = shapeFactory.createShape(s, info.shapeInfo.getScale(), info.mass);

            backgroundSpatial = createModel(info);

            // And for our worker-thread-safe peoples we temporarily
            // set this in the info (until it is properly flipped to the object)
            Spatial current = info.spatial;
            info.spatial = backgroundSpatial;
            // Listeners hear "created" for a first spatial and "updated" for a replacement;
            // info.spatial is then restored, so the update thread keeps the old spatial until
            // runOnUpdate swaps it.
            if (current == null) {
                fireModelCreated(info);
            } else {
                fireModelUpdated(info);
            }
            info.spatial = current;
        }

        @Override
        public double runOnUpdate() {
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " runOnUpdate() pos:" + pos);
            }
            // Add-on-only change: the spatial is kept as it is and listeners are told to update
            // it.
            if (addOnsUpdated) {

                if (info.spatial != backgroundSpatial) {
                    log.error("Skipping full update but background and foreground spatials don't match:" + info.entityId);
                }

                fireModelUpdated(info);
                addOnsUpdated = false;
                return 0.1;
            }

            // The old spatial is detached and its "com" attachment dropped before the new one
            // takes its place.
            if (info.spatial != null) {
                // At this point addOnsUpdated will always be false so we can't have
                // preserved any addons across a full spatial change.  We really just
                // need anything those addons would want to hook into, like centerOfMass.
                this.centerOfMass = null;
                info.spatial.removeFromParent();
            }
            info.spatial = backgroundSpatial;
            if (info.spatial != null) {
                // A rebuilt spatial always starts under objectRoot, whatever its parent was
                // before.
                getObjectRoot().attachChild(info.spatial);

                // For now the center of mass just follows the physics shape
                AttachmentControl attachments = info.spatial.getControl(AttachmentControl.class);
                if (attachments != null) {
                    this.centerOfMass = attachments.getAttachment("com");
                }

                // If we already have a position reference then we can go ahead
                // and put ourselves in the right place.
                if (pos != null) {
                    // Static models with a spawn position are placed from it; otherwise
                    // updateRelativePosition returns early and a mob places the spatial in its
                    // next update.
                    setPosition(pos);
                } else {
                    updateRelativePosition();
                }

                // The new spatial has its default cull hint, so the current visibility count is
                // applied to it, and its materials are pointed at localLighting.
                resetVisibility();
                rewireLocalLighting();
            }

            return 0.1;
        }

        @Override
        public void setPosition(SpawnPosition pos) {
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " setPosition(" + pos + ")");
            }
            this.pos = pos;
            updateRelativePosition();

            setWorldPosition(pos.getLocation(), pos.getOrientation());
        }

        /**
         * Records the world transform and, for unparented models, recomputes the world cell used
         * for lighting; lighting is only looked up again when that cell changes.
         */
        public void setWorldPosition(Vec3d worldPos, Quatd worldRot) {

            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " setWorldPosition(" + worldPos + ")"
                    + " spatial:" + info.spatial);
            }

            this.worldPos = worldPos;
            this.worldRot = worldRot;

            // If we have a parent in the scene graph then we
            // copy our parent's lighting instead because we
            // might be attached at an arbitrary point and it's
            // easier to just inherit the lighting value we're
            // attached to than to recalculate it based on our
            // position that has, say, been rotated through an
            // empty cell.
            if (parentModel != null) {
                setLighting(parentModel.lighting);
                return;
            }

            // Also update the zone lighting if our center of mass has
            // moved to a different cell

            // Use the center of mass to determine where we live.  This is
            // currently just the center of our physics shape.

            // This is a very annoying little dance... and should really be handled
            // in a more uniform manner once we have a better plan for this.
            // Basically, we don't actually know where the rotation center of
            // our model is... but sometimes we want to know where our spatial
            // and bounds are.  And sometimes we want to know what world cell
            // we are in given our world position/rotation.  And everyone wants
            // these as quick as possible so they don't matter that they are
            // approximations... but getting a decent approximation... sometimes
            // frame accurate... is such a pain in the ass.

            if (info.spatial == null) {
                // Nothing do work with
                return;
            }

            Vec3i loc;
            if (centerOfMass != null) {
                centerOfMass.update();
                Vec3d com = centerOfMass.getTranslation();
                // Need to add our world center
                com = com.add(centerWorld.toVec3d());
                // Example: a "com" translation of (3.4, 10.9, -0.2) with centerWorld (64, 0, 32)
                // gives (67.4, 10.9, 31.8), which floors to cell (67, 10, 31).
                loc = com.floor();
            } else {
                // Is this ever used?  Is it the right answer?
                // Only as a last resort until I determine whether
                // there is a more sane approach
                Vector3f center = info.spatial.getWorldBound().getCenter();
                // Fallback without a "com" attachment: the center of the spatial's world bound is
                // floored and offset by centerWorld.
                loc = new Vec3i(centerWorld.x + (int) Math.floor(center.x),
                        centerWorld.y + (int) Math.floor(center.y),
                        centerWorld.z + (int) Math.floor(center.z));
            }

            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " loc:" + loc + " worldCell:" + worldCell);
            }

            if (!Objects.equals(loc, worldCell)) {
                // Update the world cell and refresh our lighting
                worldCell = loc;
                checkLighting();
            }
        }

        /**
         * Places a static spatial relative to the view anchor. Example: spawn location (100.5, 20,
         * 40) with centerWorld (64, 0, 32) gives local translation (36.5, 20, 8).
         */
        public void updateRelativePosition() {
            // If we get rapidly switched between static and dynamic then
            // we'll get extraneous calls.
            if (dynamic) {
                return;
            }
            if (pos == null) {
                log.info("dynamic=" + dynamic + ", pos=" + pos + ", useCount=" + useCount);
                return;
            }
            if (info.spatial == null) {
                return;
            }

            Vec3d loc = pos.getLocation();

            // Becuase we keep loosing time fighting with this bug
            // the position is already one way... adjust it to the other
            loc = loc.subtract(centerWorld.toVec3d());
            info.spatial.setLocalTranslation(loc.toVector3f());
            info.spatial.setLocalRotation(pos.getOrientation().toQuaternion());
        }

        /**
         * Switching back to static reapplies the spawn position, since a mob may have moved the
         * spatial.
         */
        public void setDynamic(boolean dynamic) {
            if (this.dynamic == dynamic) {
                return;
            }
            this.dynamic = dynamic;

            if (!dynamic) {
                updateRelativePosition();
            }
        }

        /**
         * Example: a mob mark (1) plus a MarkVisible mark (2); when the mob hides, the count drops
         * to 1 and the spatial stays shown.
         */
        protected void markVisible() {
            visibleCount++;
            resetVisibility();
        }

        protected void markInvisible() {
            visibleCount--;
            resetVisibility();
        }

        /**
         * Changes the count only when f differs from the current visible state, so
         * setVisible(false) on a count of 2 removes one mark and the model stays visible.
         */
        @Override
        public void setVisible(boolean f) {
            if (f == isVisible()) {
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace("ModelImpl.setVisible(" + f + ")  existing:" + f);
            }

            if (f) {
                markVisible();
            } else {
                markInvisible();
            }
            resetVisibility();
        }

        public boolean isVisible() {
            return visibleCount > 0;
        }

        /**
         * CullHint.Always hides the spatial and all its children; Inherit defers to the parent.
         * With no spatial yet, runOnUpdate applies the count after the swap.
         */
        protected void resetVisibility() {
            if (log.isTraceEnabled()) {
                log.trace("resetVisibility():" + visibleCount);
            }

            if (info.spatial == null) {
                if (log.isTraceEnabled()) {
                    log.trace("spatial is null");
                }
                return;
            }
            if (visibleCount > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("visible:" + info.entityId);
                }
                info.spatial.setCullHint(Spatial.CullHint.Inherit);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("invisible:" + info.entityId);
                }
                info.spatial.setCullHint(Spatial.CullHint.Always);
            }
        }

        /**
         * A null worldCell never matches the set, so models that have no cell yet are skipped; the
         * light is read directly on the update thread.
         */
        public void updateLighting(Set<Vec3i> changes) {
            if (changes.contains(worldCell)) {
                if (log.isTraceEnabled()) {
                    log.trace("updateLighting for:" + info.entityId);
                }
                int light = worldState.getWorldLight(worldCell.x, worldCell.y, worldCell.z);
                setLighting(light);
            }
        }

        /**
         * Example: with the avatar at x = 1000 and the cell at x = 1600, the gap of 600 exceeds
         * 512, so a non-large model keeps its old lighting; otherwise the query goes to
         * lowWorkers.
         */
        protected void checkLighting() {
            Vec3d avatarPos = posRef.get();
            if (worldCell == null) {
                return;
            }

            // Can only do these quick checks for avatarPos if
            // the object is not a large object.
            if (!largeObject
                    && (Math.abs(worldCell.x - avatarPos.x) > 512
                    || Math.abs(worldCell.z - avatarPos.z) > 512)) {
                // That's too far away and so might be a mistake
                // because of an unattached (and not broadcast)
                // child object from a very far away location.
                log.warn("Skipping checkLighting() for:" + info.entityId
                        + " because it might be an unattached child object"
                        + " cell:" + worldCell
                        + " avatarPos:" + avatarPos);
                return;
            }

            lightingUpdater.update(worldCell);
        }

        /**
         * Ignores repeated values. Each channel spans 0..15 and is scaled to 0..1, so red 15 gives
         * 1.0 and sun 6 gives 0.4; the result is written into localLighting and into the vertex
         * colors of every ColliderlessMesh under the spatial.
         */
        protected void setLighting(int lighting) {

            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " setLighting("
                        + Integer.toHexString(lighting) + ")");
            }

            if (this.lighting == lighting) {
                return;
            }
            this.lighting = lighting;

            int red = LightUtils.red(lighting);
            int green = LightUtils.green(lighting);
            int blue = LightUtils.blue(lighting);
            int sun = LightUtils.sun(lighting);
            localLighting.set(red / 15f, green / 15f, blue / 15f, sun / 15f);

            info.spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {

                @Override
                public void visit(Geometry geom) {
                    Mesh mesh = geom.getMesh();
                    if (mesh instanceof ColliderlessMesh) {
                        relight(mesh, red, green, blue, sun);
                    }
                }
            });
        }

        /**
         * Only materials whose definition declares a LocalLighting parameter are given the shared
         * color.
         */
        protected void rewireLocalLighting() {
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " rewireLocalLighting()"
                 + "  lighting:" + Integer.toHexString(lighting));
            }

            // Update the local lighting material reference
            info.spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {

                @Override
                public void visit(Geometry geom) {
                    Material mat = geom.getMaterial();
                    if (mat.getMaterialDef().getMaterialParam("LocalLighting") != null) {
                        mat.setColor("LocalLighting", localLighting);
                    }
                }
            });
        }

        /**
         * Overwrites each vertex's RGBA color with the same four values, writing four floats per
         * vertex; a 24-vertex mesh gets 96 floats. The buffer is rewound first, and updateData
         * marks it for upload.
         */
        protected void relight(Mesh mesh, int red, int green, int blue, int sun) {
            if (testEntities.contains(info.entityId)) {
                log.info("TESTENTITY: " + info.entityId + " relight()"
                 + "  lighting:" + Integer.toHexString(lighting));
            }

            VertexBuffer buff = mesh.getBuffer(VertexBuffer.Type.Color);
            FloatBuffer cb = (FloatBuffer) buff.getData();
            cb.rewind();

            int size = mesh.getVertexCount();
            for (int i = 0; i < size; i++) {
                cb.put(red / 15f);
                cb.put(green / 15f);
                cb.put(blue / 15f);
                cb.put(sun / 15f); // float range of 0-1
            }
            buff.updateData(cb);
        }
    }

    /**
     * Built with LightUtils.toLight and ORed with the sign bit, which makes it negative as an int
     * and marks the lighting as never set.
     */
    private static final int UNSET_LIGHTING
            = LightUtils.toLight(0, 15, 0, 0) | 0x80000000;

    /**
     * One per model. It keeps the latest requested cell and allows at most one queued query: the
     * worker reads the light for whatever cell is current when it runs, and runOnUpdate applies it
     * through setLighting.
     */
    private class LightingUpdater implements Job {

        private ModelImpl model;
        private Vec3i worldCell = new Vec3i();
        private volatile int light;
        private volatile boolean queued;

        public LightingUpdater(ModelImpl model) {
            this.model = model;
        }

        public void update(Vec3i worldCell) {

            // We only want to start lighting updates for specific
            // cell locations.  If we don't check this then this
            // could become a problem for fast moving objects and
            // can create a backlog.
            if (this.worldCell.equals(worldCell)) {
                return;
            }
            this.worldCell.set(worldCell);
            // A job is already pending; it will read the cell just stored.
            if (queued) {
                return;
            }

            // We have a new world cell 
            queued = true;
            lowWorkers.execute(this, -1);
        }

        public void runOnWorker() {
            // Cleared before the query, so a cell change arriving during the query queues another
            // job.
            queued = false;
            if (log.isTraceEnabled()) {
                log.trace("query lighting for:" + model.info.entityId
                        + " at:" + worldCell);
            }
            light = worldState.getWorldLight(worldCell.x, worldCell.y, worldCell.z);
        }

        public double runOnUpdate() {
            if (log.isTraceEnabled()) {
                log.trace("setting lighting for:" + model.info.entityId + " to:" + light);
            }
            model.setLighting(light);
            return 0;
        }

    }

    /**
     * Binds a moving entity to its ModelImpl, marked dynamic, and drives the spatial each frame
     * from the BodyPosition transition buffer, including reparenting under another model's
     * spatial.
     */
    private class Mob {

        private Entity entity;
        private ModelImpl model;
        private BodyPosition pos;
        private TransitionBuffer<? extends ChildPositionTransition3d> buffer;
        private EntityId lastParent;

        /**
         * Tracks this mob's own mark on the model, so it adds or removes at most one visibility
         * mark.
         */
        boolean visible;
        boolean forceInvisible;

        public Mob(Entity entity) {
            this.entity = entity;
            this.model = getModel(entity.getId(), true);
            this.model.setDynamic(true);
        }

        public void setShape(ShapeInfo shapeInfo) {
            model.setShape(shapeInfo);
        }

        public void setPosition(BodyPosition pos) {
            if (this.pos == pos) {
                return;
            }

            // Prepares the BodyPosition for this entity and takes its transition buffer, which
            // update reads each frame.
            pos.initialize(entity.getId(), 12);
            this.buffer = pos.getBuffer();
        }

        public void update(long time) {

            // A null transition means there is no data for this time yet, and nothing changes.
            ChildPositionTransition3d trans = buffer.getTransition(time);
            if (trans != null) {
                Vec3d pos = trans.getPosition(time, true);
                EntityId parentId = trans.getParentId(time, true);
                // If this model has no spatial, or the parent's spatial is not built yet,
                // lastParent is left unchanged so the attach is tried again next frame.
                if (!Objects.equals(parentId, lastParent)) {
                    if (parentId == null) {
                        // Parent went away
                        if (model.info.spatial != null) {
                            getObjectRoot().attachChild(model.info.spatial);
                        }
                        model.setParent(null);
                        this.lastParent = parentId;
                    } else {
                        // We have a new parent
                        if (model.info.spatial != null) {
                            ModelImpl parent = modelIndex.get(parentId);
                            if (parent != null) {
                                // We can try to attach
                                if (parent.info.spatial != null) {
                                    ((Node) parent.info.spatial).attachChild(model.info.spatial);
                                    model.setParent(parent);
                                    this.lastParent = parentId;
                                }
                            } else {
                                // The parent has been released or was never
                                // added to the scene graph, we just record
                                // the fact that we have a parent and ignore it.
                                this.lastParent = parentId;
                            }
                        }
                    }
                }

                Quatd rot = trans.getRotation(time, true);
                // Update the model's world position
                model.setWorldPosition(pos, rot);

                if (model.info.spatial != null) {

                    // Spatials attached directly to the object root are
                    // positioned relative to the current world center.
                    if (model.info.spatial.getParent() == getObjectRoot()) {
                        pos = pos.subtract(centerWorld.toVec3d());
                    }

                    // Update the relative spatial position
                    model.info.spatial.setLocalTranslation(pos.toVector3f());
                    model.info.spatial.setLocalRotation(rot.toQuaternion());
                }

                // And the visibility
                setVisible(trans.getVisibility(time));
            }
        }

        public void setVisible(boolean f) {
            if (visible == f) {
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace("Mob.setVisible(" + entity.getId() + ", " + f + ") existing:" + visible);
            }
            visible = f;
            if (visible) {
                model.markVisible();
            } else {
                model.markInvisible();
            }
        }

        /**
         * Withdraws this mob's visibility mark before dropping its use; clearing dynamic
         * afterwards lets a remaining static holder restore the spawn position.
         */
        public void release() {
            setVisible(false);
            releaseModel(entity.getId());
            model.setDynamic(false);
        }
    }

    /**
     * Tracks entities with both BodyPosition and ShapeInfo; no filter is set on it here.
     */
    private class MobContainer extends EntityContainer<Mob> {

        public MobContainer(EntityData ed) {
            super(ed, new Class[]{BodyPosition.class, ShapeInfo.class});
        }

        @Override
        public Mob[] getArray() {
            return super.getArray();
        }

        @Override
        protected Mob addObject(Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("add mob for:" + e.getId());
            }
            Mob object = new Mob(e);
            // New objects go through updateObject so their shape and position are applied
            // immediately.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject(Mob object, Entity e) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(BodyPosition.class));
        }

        @Override
        protected void removeObject(Mob object, Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("remove mob for:" + e.getId());
            }

            object.release();
        }

    }

    /**
     * Adds one delayed visibility mark to a model that was added by the static or large container.
     */
    private class MarkVisible {

        ModelImpl model;
        long visibleTime;

        public MarkVisible(ModelImpl model, long visibleTime) {
            this.model = model;
            this.visibleTime = visibleTime;
        }

        public void update() {
            if (log.isTraceEnabled()) {
                log.trace("MarkVisible.update() useCount:" + model.useCount
                        + "  dynamic:" + model.dynamic);
            }
            // If the only holder is a mob, the mob controls visibility, so no mark is added; a
            // model already released gets none either.
            if (model.useCount == 1 && model.dynamic) {
                // That means that this model is actually a 'mob'
                if (log.isTraceEnabled()) {
                    log.trace("only dynamic... should already be visible.");
                }
                return;
            }
            if (model.useCount == 0) {
                if (log.isTraceEnabled()) {
                    log.trace("not used anymore");
                }
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace("Marking static object visible:" + model.info.entityId);
            }
            model.markVisible();
        }
    }

    /**
     * Static spawned objects, limited by the column filter that resetModelFilter builds.
     */
    private class ModelContainer extends EntityContainer<ModelImpl> {

        public ModelContainer(EntityData ed) {
            super(ed, new Class[]{SpawnPosition.class, ShapeInfo.class});
        }

        @Override
        public void setFilter(ComponentFilter filter) {
            super.setFilter(filter);
        }

        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }

        @Override
        protected ModelImpl addObject(Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("add model for:" + e.getId()
                        + "   at time:" + timeSource.getTime());
            }
            // Acquires a use that removeObject releases; the spatial stays culled until the queued
            // MarkVisible adds a mark.
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);

            // We'll mark these as visible after a brief time
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }

        @Override
        protected void updateObject(ModelImpl object, Entity e) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }

        @Override
        protected void removeObject(ModelImpl object, Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("remove model for:" + e.getId());
            }

            // Removes the container's mark if the model is visible, before the use is released.
            object.setVisible(false);
            releaseModel(e.getId());
        }
    }

    /**
     * Entities that also carry LargeObject and LargeGridCell, limited by the filter from
     * resetLargeModelFilter.
     */
    private class LargeModelContainer extends EntityContainer<ModelImpl> {

        public LargeModelContainer(EntityData ed) {
            super(ed, new Class[]{SpawnPosition.class, ShapeInfo.class,
                LargeObject.class, LargeGridCell.class});
        }

        @Override
        public void setFilter(ComponentFilter filter) {
            super.setFilter(filter);
        }

        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }

        @Override
        protected ModelImpl addObject(Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("LargeObject add model for:" + e.getId()
                        + "   at time:" + timeSource.getTime());
            }
            ModelImpl object = getModel(e.getId(), true);
            // Set before updateObject so that the first lighting check skips the distance guard.
            object.setLargeObject(true);
            updateObject(object, e);

            // We'll mark these as visible after a brief time
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }

        @Override
        protected void updateObject(ModelImpl object, Entity e) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }

        @Override
        protected void removeObject(ModelImpl object, Entity e) {
            if (log.isTraceEnabled()) {
                log.trace("LargeObject remove model for:" + e.getId());
            }

            object.setLargeObject(false);
            releaseModel(e.getId());
        }
    }

    /**
     * Returns no hits for ordinary collision queries, so collisions run against an ancestor node
     * skip every model; pick runs the real Node test and is what pickObject uses.
     */
    private class ObjectRootNode extends Node {

        public ObjectRootNode(String name) {
            super(name);
        }

        @Override
        public int collideWith(Collidable other, CollisionResults results) {
            return 0;
        }

        public int pick(Collidable other, CollisionResults results) {
            return super.collideWith(other, results);
        }
    }

    private class WorldListener implements CellChangeListener {

        @Override
        public void cellChanged(CellChangeEvent event) {
            // Only events that carry light changes matter here.
            CellEdit[] changes = event.getLightChanges();
            if (changes == null) {
                return;
            }

            // Do these on the update thread
            getApplication().enqueue(() -> {
                lightingChanged(event.getLeafWorld(), changes);
            });
        }
    }
    /**
     * Empty; any entity id added here gets info-level TESTENTITY logs at each step of its model's
     * life.
     */
    private Set<EntityId> testEntities = new HashSet<>(Arrays.asList());

}
