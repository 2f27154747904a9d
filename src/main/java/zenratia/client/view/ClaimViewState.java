package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mphys.DynArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimPermissions;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClaimViewState.class);

    /**
     * Returned for a location that lies in no known area. Its claim id is null.
     */
    private static ClaimPermissions DEFAULT_PERMS 
            = new ClaimPermissions(null, 
                                   new int[] { 4, 2, 8, 16, 32, 64, 128, 256, 512, 1024 });

    private ModelViewState models;
    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    private Grid grid = GameConstants.PHYSICS_GRID;
    private Node root;
    /**
     * initialize calls updateViewPosition with forceUpdate set, so this starting value is replaced
     * before it is used.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * Null until the first updateViewPosition. Every area translation is basePos minus this value.
     */
    private Vec3i centerWorld;
    private MarkerContainer markers;
    /**
     * Map for lookup by claim id and list for iteration each frame. A released view leaves the map
     * in AreaView.release and leaves the list in releaseAreaView.
     */
    private Map<EntityId, AreaView> areas = new HashMap<>();
    private DynArray<AreaView> areaList = new DynArray<>( AreaView.class );

    /**
     * Starts at the origin, so the filter built in initialize covers cells around (0, 0).
     * updateViewPosition rebuilds it once the avatar's x/z cell differs.
     */
    private Vec3i markerCenter = new Vec3i();
    /**
     * A radius of 2 gives a 5 by 5 block of cells, which is 25 bin filters.
     */
    private int markerGridRadius = 2;
    private ComponentFilter[][] gridFilters;
    
    public ClaimViewState() {
        // Starts disabled
        setEnabled(false);
    }

    /**
     * The state manager does not call update on a disabled state, so one update is run here to
     * bring markers and areas up to date first. Areas are scanned in list order and the first that
     * contains loc decides the result. owner is only set when it matches the local avatar, so any
     * other owner gives no access.
     */
    public ClaimPermissions getPerms( Vec3i loc ) {
        if( !isEnabled() ) {
            update(0);
        } 

        for( AreaView view : areaList.getArray() ) {
            // area stays null until the claim entity has a ClaimArea.
            if( view.area == null ) {
                continue;
            }
            if( view.area.contains(loc) ) {
                if( Objects.equals(view.owner, getState(AvatarState.class).getAvatarId()) ) {
                    return ClaimPermissions.createOwnerPermissions(view.entityId);
                }
                return ClaimPermissions.createNoAccess(view.entityId);
            }
        }
        return DEFAULT_PERMS; 
    } 

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    @Override
    protected void initialize( Application app ) {
        this.ed = getState(GameSessionState.class).getEntityData();
        root = new Node("areaRoot");
 
        models = getState(ModelViewState.class, true);
 
        markers = new MarkerContainer(ed);
        resetModelFilter();
    
        posRef = getState(AvatarState.class).createPositionReference();
        // forceUpdate makes sure centerWorld is computed even if the avatar's cell matches the
        // starting value.
        updateViewPosition(posRef.get(), true); 
        
        // The container is started after its filter is set, so the first set of markers is already
        // limited to nearby cells.
        markers.start();
    }

    @Override
    protected void cleanup( Application app ) {
        markers.stop();
    }
    
    @Override
    protected void onEnable() {
        getRoot().attachChild(root);
        // isEnabled is already true here, so every marker becomes visible.
        for( Marker marker : markers.getArray() ) {
            marker.resetVisibility();
        }
    }

    @Override
    public void update( float tpf ) {
        // update returns true only when the avatar position changed since the last check.
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }
        markers.update();
        for( AreaView view : areaList.getArray() ) {
            view.update();
        }
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
        // isEnabled is already false here, so every marker is hidden.
        for( Marker marker : markers.getArray() ) {
            marker.resetVisibility();
        }
    }
    
    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {        
 
        Vec3i newCenter = grid.worldToCell(center);
        // Movement within one cell changes nothing. The relative placement only changes when the
        // avatar crosses into another cell.
        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }
        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
        
        log.info("centerWorld:" + centerWorld);
        
        // Now reset everything to relative coordinates.
        resetRelativeCoordinates();
        
        // Update the filters only if we really changed X/Z location
        if( markerCenter.x != centerCell.x || markerCenter.z != centerCell.z ) {
            // A change in y alone re-places the areas but keeps the filter, because the bin ids
            // are always built with cell y 0.
            markerCenter.x = centerCell.x;
            markerCenter.z = centerCell.z;
            resetModelFilter();
        }
    }
    
    protected void resetRelativeCoordinates() {
        for( AreaView view : areaList.getArray() ){
            view.updateRelativePosition();
        }
    }
    
    /**
     * Example: markerCenter x 10 and z -3 with radius 2 give offsets 8 and -5. That covers cells x
     * 8 to 12 and z -5 to -1, 25 binId filters joined with or.
     */
    protected void resetModelFilter() {
        int size = markerGridRadius*2+1;
        
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size*size];

        int xOffset = markerCenter.x - markerGridRadius;
        int zOffset = markerCenter.z - markerGridRadius;        
        
        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        
        markers.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    /**
     * Markers of the same claim share one view, and each call adds one to its use count.
     */
    protected AreaView acquireAreaView( EntityId id ) {
        AreaView result = areas.get(id);
        if( result == null ) {
            result = new AreaView(id);
            areas.put(id, result);
            areaList.add(result);
        }
        result.acquire();
        return result;
    }
    
    /**
     * A release for an id that has no view is ignored. At zero uses, AreaView.release drops the
     * map entry and geometry, and the list entry is dropped here.
     */
    protected void releaseAreaView( EntityId id ) {
        AreaView result = areas.get(id);
        if( result != null ) {
            result.release();
            if( result.useCount <= 0 ) {
                areaList.remove(result);
            }
        }
    }
    
    /**
     * Watches one claim entity. invalid marks that the geometry must be rebuilt, and it starts
     * true so the first update builds it.
     */
    private class AreaView {
        
        private EntityId entityId;
        private WatchedEntity entity;
        private SpawnPosition pos;
        private ColorRGBA color;
        private ClaimArea area;
        private EntityId owner;
        private Vec3i basePos;
        private int yBase;
        private int useCount;
        private AreaField areaGeom;
        private boolean invalid = true;
        
        public AreaView( EntityId entityId ) {
            this.entityId = entityId; 
            this.entity = ed.watchEntity(entityId, SpawnPosition.class, ClaimArea.class, OwnedBy.class);
            log.info("Created AreaView(" + entityId + "):" + entity);
            updateFields();
        }

        public void update() {
            // applyChanges returns true only when one of the watched components changed.
            if( entity.applyChanges() ) {   
                log.info("Area changed:" + entity);
                updateFields();
            }

            if( invalid ) {
                updateGeometry();
            }
        }

        protected void updateFields() {
            SpawnPosition newPos = entity.get(SpawnPosition.class);
            // Floors the spawn height, so 12.7 becomes 12 and -0.3 becomes -1. A new floor value
            // forces a rebuild.
            int y = (int)Math.floor(newPos.getLocation().y);
            if( y != yBase ) {
                invalid = true;
            }
            
            pos = newPos;
            yBase = y;
            
            ClaimArea newArea = entity.get(ClaimArea.class);
            if( !Objects.equals(newArea, area) ) {
                // This area has changed
                area = newArea;
                invalid = true;
            }
          
            // Red for other claims and cyan for the local avatar's own claims. Existing geometry
            // is recoloured without a rebuild.
            color = ColorRGBA.Red; 
            OwnedBy owned = entity.get(OwnedBy.class);
            if( owned != null && Objects.equals(owned.getOwner(), getState(AvatarState.class).getAvatarId()) ) {
                color = ColorRGBA.Cyan;
                owner = owned.getOwner();
            } else {   
                owner = null;
            }
            if( areaGeom != null ) {
                areaGeom.setColor(color);
            }
        }
        
        protected void updateGeometry() {
    
            if( area == null ) {
                log.warn("area is null for:" + entityId);
                return;
            }

            // Geometry is built in local coordinates from zero to max minus min, and basePos is
            // min with y replaced by yBase. Example: min (100,5,40), max (110,9,52) and yBase 7
            // give geometry (0,0,0) to (10,4,12) and basePos (100,7,40).
            this.basePos = area.getMin().clone();
            Vec3i min = new Vec3i();
            Vec3i max = area.getMax().subtract(basePos);
            basePos.y = yBase;
    
            if( areaGeom == null ) {
                areaGeom = new AreaField(getApplication().getAssetManager(), min, max);
                areaGeom.setColor(color);
                root.attachChild(areaGeom);  
            } else {
                areaGeom.setArea(min, max);
            }
            
            log.info("Updated geomtry for:" + entityId + " to:" + basePos + " -> + " + max);
            
            updateRelativePosition();
            
            // Cleared only after a successful build. A null area leaves it set, so update tries
            // again on every frame.
            this.invalid = false;
        }        

        protected void acquire() {
            useCount++;
        }

        protected void release() {
            useCount--;
            if( useCount <= 0 ) {
                log.info("Releasing AreaView(" + entityId + ")");
                areas.remove(entityId);
                entity.release();
                if( areaGeom == null ) {
                    log.warn("Removing area view that never had geometry:" + entityId);
                } else {
                    areaGeom.removeFromParent();
                }
            }
        }

        /**
         * Example: basePos (100,7,40) with centerWorld (96,0,32) gives a local translation of
         * (4,7,8).
         */
        public void updateRelativePosition() {
            // No geometry has been built yet
            if( basePos == null || areaGeom == null ) {
                return;
            }
            Vec3i loc = basePos.clone();
            loc.subtractLocal(ClaimViewState.this.centerWorld);
            areaGeom.setLocalTranslation(loc.toVector3f());
        }
    }

    private class Marker {

        private Entity entity;
        private Model model;
        private ClaimMarker claimMarker;
        private AreaView area;

        public Marker( Entity entity ) {
            this.entity = entity;
            this.model = models.getStandIn(entity.getId(), true);
            model.setVisible(isEnabled());
            claimMarker = entity.get(ClaimMarker.class);
            this.area = acquireAreaView(claimMarker.getClaim());
 
            model.setShape(ShapeInfo.create(claimMarker.getTypeName(ed), 0.25, ed));
        }

        public void resetVisibility() {
            model.setVisible(isEnabled());
        }

        public void update() {
            SpawnPosition pos = entity.get(SpawnPosition.class);
            model.setPosition(pos);
        }

        public void release() {
            releaseAreaView(claimMarker.getClaim());
            models.releaseStandIn(entity.getId());
        }
    }

    private class MarkerContainer extends EntityContainer<Marker> {

        public MarkerContainer( EntityData ed ) {
            super( ed, ClaimMarker.class, SpawnPosition.class );
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public Marker[] getArray() {
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity e ) {
            log.info("add marker for:" + e.getId() + "  e:" + e);
            Marker object = new Marker(e);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( Marker object, Entity e ) {
            log.info("updateMarker(" + e.getId() + ") pos:" + e.get(SpawnPosition.class));
            object.update();
        }

        @Override
        protected void removeObject( Marker object, Entity e ) {
            log.info("remove marker for:" + e.getId());
            object.release();
        }
    }
}
