package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.Holding;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages state tracking and interactive elements of containers. 
 *
 */
public class ContainerViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);

    private GameSession gameSession;
    private EntityData ed; 
    private Node containerRoot;
    private GeometryFactory geomFactory;
    private EntityId avatarId;
    private PlayerContainers playerContainers;
    
    private Map<EntityId, ItemView> itemViews = new HashMap<>();
    
    private List<ContainerView> rootContainers = new ArrayList<>();
    
    // Functions that rely on knowing about the spatial item views and tracking
    // entity IDs back to them.
    private FlyOverFunction flyOverFunction = new FlyOverFunction();   
    private LocationFunction locationFunction = new LocationFunction();
    
    // Mapping of positions in the world to positions in the gui
    private Function<Vector3f, Vector3f> worldToUi;
    
    // Current item held in the main hand of the player.
    // Should probably be per player... and likely move to the equipment
    // slot paradigm when available.
    private Holder mainHand;

    public ContainerViewState() {
        // Starts disabled; the inventory submenu registered in initialize is expected to turn it
        // on.
        setEnabled(false);
    }
 
    public Vector3f getGuiLocation( Vector3f world ) {
        return worldToUi == null ? null : worldToUi.apply(world);
    } 

    protected EntityData getEntityData() {
        return ed;
    }
    
    protected GeometryFactory getGeomFactory() {
        return geomFactory;
    }

    protected GameSession getGameSession() {
        return gameSession;
    }
    
    public ItemView getItemView( EntityId entityId ) {
        return itemViews.get(entityId);
    }

    public ItemView getItemView( Entity entity ) {
        ItemView result = itemViews.get(entity.getId());
        if( result != null ) {
            return result;
        }
        
        // Else we need to create it
        result = new ItemView(this, entity);
        EntityId id = entity.getId();
        containerRoot.attachChild(result);
        itemViews.put(id, result);
        // The main hand may name an item before its view exists; this links the overlay once the
        // view is created, since Holder only looked the view up when the held id changed.
        if( mainHand.isHolding(id) ) {
            mainHand.setItemView(result);
        }
        return result;
    }

    public Node getContainerRoot() {
        return containerRoot;
    }

    /**
     *  Clears any extra popups shown by this state.
     */
    public void clearPopups() {
        // We use 'popups' for now mostly only item labels
        getState(FlyOverState.class).clear();
        
        // We also use contextual prompts from time 
        // to time, just to be safe.
        getState(UserPromptState.class).clear();
    }

    /**
     * Returns axis indexes (0 = x, 1 = y, 2 = z) ordered from largest size to smallest. For size
     * (1, 5, 3) the result is {1, 2, 0}. Only strict comparisons are used, so ties fall to the
     * later branches: (2, 2, 1) gives {1, 0, 2}.
     */
    protected int[] sortAxes( Vec3d size ) {
        int[] result = new int[3];
        if( size.x > size.y ) {
            if( size.x > size.z ) {
                result[0] = 0;
                // x > z
                if( size.y > size.z ) {
                    result[1] = 1;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 1;
                }                
            } else {
                // z > x
                result[0] = 2;
                result[1] = 0;
                result[2] = 1;
            }
        } else if( size.y > size.z ) {
            result[0] = 1;
            if( size.x > size.z ) {
                result[1] = 0;
                result[2] = 2;
            } else {
                result[1] = 2;
                result[2] = 0;
            }
        } else {
            result[0] = 2;
            result[1] = 1;
            result[2] = 0;
        } 
        return result;
    }
    
    protected void initialize( Application app ) {
        getState(PlayerMenuState.class).addSubmenu("Inventory", this);
        
        // Assume we have some GUI state... this may not work
        // out since this is probably something generated by
        // a menu... or at least can be toggled.
        // Ultimately the containers could live in either the game
        // (rightfully) or a gui root.
        worldToUi = getState(PerspectiveGuiState.class)::getGuiLocation;
 
        gameSession = getState(GameSessionState.class, true).getGameSession();
        ed = getState(GameSessionState.class, true).getEntityData();
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        avatarId = getState(AvatarState.class, true).getAvatarId();
        // Item views are attached here rather than to the GUI root directly, so the whole set can
        // be attached and detached on enable and disable.
        containerRoot = new Node("containerRoot");
        containerRoot.setLocalScale(5); // temp... need to figure out item 
                                        // views by container type
        playerContainers = new PlayerContainers(ed, avatarId);
    }
    
    protected void cleanup( Application app ) {
    }

    /**
     *  We do these things on enable and not initialize simply so that they
     *  come and go depending on whether the state is active.
     */
    protected void onEnable() {
        // And of course we need to track the holding of the player too.
        mainHand = new Holder(ed.watchEntity(avatarId, Holding.class));

        // We should only have to do this when the player becomes active
        playerContainers.start();
        
        // Currently we only show them in the PerspectiveGuiState.
        getState(PerspectiveGuiState.class).getRoot().attachChild(containerRoot);
        
        // And we want to know when the user flies over things or the hacky
        // prompt function
        getState(FlyOverState.class).addHitFunction(flyOverFunction);
        getState(UserPromptState.class).setLocationFunction(locationFunction);
 
        // Holder applies the initial Holding state in its constructor; this call picks up any
        // changes already pending on the watched entity.
        mainHand.update();
    }
    
    protected void onDisable() {
        // Release all of the views and destroy the containers
        mainHand.release();
        // Nulled so a later enable builds a fresh watch; update() must not run while disabled or
        // it would fail on this null.
        mainHand = null;
        
        getState(FlyOverState.class).removeHitFunction(flyOverFunction);
        getState(UserPromptState.class).clearLocationFunction(locationFunction);
        
        playerContainers.stop();
        containerRoot.removeFromParent();
    }
   
    public void update( float tpf ) {
        playerContainers.update();
        mainHand.update();
    }
    
    /**
     * Root containers are laid out left to right in the order added, 5 units apart; each sits its
     * own item height plus 10 from the bottom so its label shows.
     */
    protected void addRootView( ContainerView view ) {
        if( rootContainers.isEmpty() ) {
            // just put it all the way the left, but down a little so we
            // can see the rest of the label.
            view.setPosition(10, view.getItemSize().y + 10);
        } else {
            // Look for the right most view
            float x = 0;
            for( ContainerView other : rootContainers ) {
                Vector2f pos = other.getPosition();
                Vector2f size = other.getItemSize();
                // Takes the furthest right edge over all views, not the last one added, since
                // earlier views can be wider.
                x = Math.max(pos.x + size.x, x);
            }
            view.setPosition(x + 5, view.getItemSize().y + 10);
        }
        rootContainers.add(view);
    }
    
    /**
     * Removal leaves the other views where they are; the next view added still goes right of the
     * furthest edge.
     */
    protected void removeRootView( ContainerView view ) {
        rootContainers.remove(view);
    }
    
    /**
     * Walks up from the given spatial to the first ancestor, itself included, that carries an
     * "oid" user data value; returns null when none does.
     */
    protected EntityId getEntityId( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) { 
            Long val = s.getUserData("oid");
            if( val != null )
                return new EntityId(val);
        }
        return null;
    }

    protected Spatial getEntitySpatial( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) { 
            Long val = s.getUserData("oid");
            if( val != null )
                return s;
        }
        return null;
    }

    private class LocationFunction implements Function<EntityId, Vector3f> {
 
        public LocationFunction() {
        }
        
        /**
         * Unknown ids fall back to the cursor with a z of 100.
         */
        public Vector3f apply( EntityId id ) {
            ItemView result = itemViews.get(id);
            if( result == null ) {
                // Just return the cursor position under the assumption that the
                // prompt will follow the mouse.
                Vector2f pos = getApplication().getInputManager().getCursorPosition();
                return new Vector3f(pos.x, pos.y, 100);
            }

            return getState(PerspectiveGuiState.class).getGuiLocation(result.getWorldTranslation());
        }
    }

    private class FlyOverFunction implements Function<Vector2f, String> {
        
        public FlyOverFunction() {
        }
        
        public String apply( Vector2f pos ) {
        
            // First, make sure no other gui elements are in the way... in the
            // future we'd like to do flyovers of GUI elements, but for now let's
            // assume the entity view manager will (or should) be fullscreen. 
            CollisionResults results = new CollisionResults();
            // Any hit on the plain GUI blocks the flyover so labels don't show through GUI
            // elements.
            int count = getState(GuiState.class).pickScreen(pos, results);
            if( count > 0 ) {
                return null;
            }
 
            PerspectiveGuiState<?> gui = getState(PerspectiveGuiState.class);
            Ray ray = gui.getPerspectiveRay(pos);
            
            if( ray == null ) {
                return null;
            }
            
            results = new CollisionResults();
            // The ray is tested against the whole perspective root, so world objects other than
            // container items can be hit too.
            count = gui.getRoot().collideWith(ray, results);
            if( count == 0 ) {
                return null;
            }
            
            // Try to find an entity ID the old fashioned way
            CollisionResult closest = results.getClosestCollision();
            Spatial hitSpatial = getEntitySpatial(closest.getGeometry());
            EntityId hit = getEntityId(hitSpatial);
            
            log.info("Closest:" + hit);
            
            if( hit == null ) {
                // Then we have something that isn't an EntityId.  For example
                // the ground 
                return null;
            }

            // A hit on a container's own spatial is narrowed to the item at the contact point;
            // that may give null for an empty spot.
            ContainerView container = playerContainers.getObject(hit);
            if( container != null ) {
                hit = container.getEntityId( closest.getContactPoint() );
            }
            if( hit == null ) {
                // Then we have something that isn't an EntityId.  For example
                // the ground 
                return null;
            }
 
            if( container != null ) {
                // For container hits the name is read from the item's model, not the container
                // spatial that was picked.
                hitSpatial = container.getEntityView(closest.getContactPoint()).getModel();
            }
            if( hitSpatial != null ) {            
                // Check the user data first for the object name, since that is faster
                // than going to the entity data.
                String objectName = hitSpatial.getUserData("objectName");
                if( objectName != null ) {
                    return objectName;
                }
            }
            
            // Needed for non-displayed things like chunks at the moment... but
            // likely we'll get rid of that later.  Also likely needed for other 
            // objects for default state so shouldn't completely remove this yet.
            log.warn("No cached object name for:" + hit + "  hitSpatial:" + hitSpatial);
            // Name lookup falls back from ObjectName, to Name, to the raw id string, so a non-null
            // hit always gives some text.
            ObjectName on = ed.getComponent(hit, ObjectName.class);
            if( on != null ) {
                return on.getName(ed);
            }

            Name n = ed.getComponent(hit, Name.class);
            if( n != null ) {
                return n.getName();
            }
            
            return String.valueOf(hit);
        }
    }

    private class PlayerContainers extends EntityContainer<ContainerView> {
        public PlayerContainers( EntityData ed, EntityId player ) {
            super(ed, ContainedIn.class, ObjectVolume.class, ContainerVolume.class );
            // Only containers held directly by the player are tracked, not containers nested
            // inside them.
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", player));
        }
        @Override
        protected ContainerView addObject( Entity e ) {
        
            log.info("add container:" + e);
            
            ContainerView view = new ContainerView(ContainerViewState.this, ed, e);
            // updateObject only logs for now; it is called here so added views go through the same
            // path as later updates.
            updateObject(view, e);
            addRootView(view);
            return view;
        }
        @Override
        protected void updateObject( ContainerView object, Entity e ) {
            log.info("update container:" + object);
        }
        @Override
        protected void removeObject( ContainerView object, Entity e ) {
            log.info("remove container:" + object);
            // The view is released before it leaves the layout list.
            object.release();
            removeRootView(object);
        }
    } 
        
    private class Holder {        
        private WatchedEntity entity;
        private EntityId itemId;
        private ItemView item;
        private Label icon = new Label("");
        
        public Holder( WatchedEntity entity ) {
            this.entity = entity;
            IconComponent ic = new IconComponent("Interface/right-hand.png");
            ic.setAlphaDiscard(0.1f);
            icon.setIcon(ic);
            updateHolding();
        }
        
        public void release() {
            entity.release();
            setItemView(null);
        }
        
        public boolean update() {
            if( entity.applyChanges() ) {
                updateHolding();
                return true;
            }
            return false;
        }
        
        public boolean isHolding( EntityId id ) {
            return Objects.equals(itemId, id);
        }
        
        protected void setItemId( EntityId itemId ) {
            // Skipping an unchanged id avoids a needless view lookup and keeps the current overlay
            // in place.
            if( Objects.equals(itemId, this.itemId) ) {
                return;
            }
            this.itemId = itemId;
            setItemView( getItemView(itemId) );                
        }
    
        protected void setItemView( ItemView item )  {
            // Same-view calls return early so the icon is not removed and re-added each frame.
            if( this.item == item ) {
                return;
            }           
            // The icon Label is one shared instance, so it has to come off the old item before it
            // can go on the new one.
            if( this.item != null ) { 
                log.info("Remove overlay from:" + this.item);
                this.item.removeOverlay(icon);
            }
            this.item = item;
            if( item != null ) {
                log.info("Add overlay to:" + item);
                item.addOverlay(icon);
            }            
        }
        
        protected void updateHolding() {
        
            // No Holding component means empty hand, which clears the overlay through
            // setItemId(null).
            Holding holding = entity.get(Holding.class);
            if( holding == null ) {
                setItemId(null);
            } else {
                setItemId(holding.getTarget());
            }        
        }
    } 
}
