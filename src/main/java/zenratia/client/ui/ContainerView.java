/*
 * Shows an inventory container entity as a slot grid laid over its card model, keeps one item view
 * per entity stored in it, and lets the player drag items to new slots or open an item's action
 * menu. The constructor sizes the grid from the container's volume and starts a
 * ContainerInventory. Each frame, updateLogicalState pumps that inventory, and its add, update and
 * remove callbacks create, position and release Item views on the grid. A drag-and-drop listener
 * on the grid picks the item under the cursor, checks bounds and overlap while it hovers, and on
 * drop asks the container item to run a "drop" action with the target slot. Grid coordinates run x
 * to the right and y downward, so local y is negated wherever slots and positions are converted.
 */
package zenratia.client.ui;

import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.dnd.DefaultDraggable;
import com.simsilica.lemur.dnd.DragAndDropControl;
import com.simsilica.lemur.dnd.DragAndDropListener;
import com.simsilica.lemur.dnd.DragEvent;
import com.simsilica.lemur.dnd.DragSession;
import com.simsilica.lemur.dnd.DragStatus;
import com.simsilica.lemur.dnd.Draggable;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.event.DragHandler;
import com.simsilica.lemur.geom.TbtQuad;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerView extends Container {

    static Logger log = LoggerFactory.getLogger(ContainerView.class);

    /**
     * Supplies item views for entities, the container root used while dragging, the GUI location
     * for help, and popup clearing.
     */
    private ContainerViewState parent;
    private EntityData ed;
    private Entity container;
    private int containerWidth;
    private int containerHeight;
    /**
     * World units per slot; used to build the grid, to place views and borders, and to turn local
     * positions back into slot indexes.
     */
    private int cellSize = 5;
    private ItemView containerItem;
    private Spatial containerModel;
    private Grid grid;
    private DragAndDropHandler dndHandler = new DragAndDropHandler();
    /**
     * The control wraps the single handler above; it is added to the grid in the constructor and
     * removed in release().
     */
    private DragAndDropControl dndControl = new DragAndDropControl(dndHandler);

    /**
     * Idle grid tint; drags switch the grid to activeColor and reset it to this when they leave or
     * finish.
     */
    private ColorRGBA gridColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    /**
     * Border tint while hovering a free, in-range spot; invalidColor marks overlap and nullColor
     * hides the border when there is no target.
     */
    private ColorRGBA pendingColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private ColorRGBA borderColor = new ColorRGBA(208 / 255f, 194 / 255f, 155 / 255f, 0.5f);
    private ColorRGBA activeColor = new ColorRGBA(104 / 255f, 97 / 255f, 77 / 255f, 0.5f);
    private ColorRGBA invalidColor = new ColorRGBA(0.4f, 0.1f, 0.1f, 0.5f);
    private ColorRGBA nullColor = new ColorRGBA(0, 0, 0, 0);
    /**
     * Tint of the translucent background drawn under each stored item.
     */
    private ColorRGBA itemColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.5f);

    private ContainerInventory items;
    private HelpPopup help;

    /**
     * The container entity must carry ContainerVolume, and parent.getItemView must return a view
     * for it, because both are used right away to size and place the grid.
     */
    public ContainerView( ContainerViewState parent, EntityData ed, Entity container ) {
        this.parent = parent;
        this.ed = ed;
        this.container = container;

        // Holds the items for this container
        this.items = new ContainerInventory(ed, container.getId());

        // The model for the container should probably handle
        // all of the mechanics of item placement.
        this.containerItem = parent.getItemView(container);
        this.containerModel = containerItem;
        containerItem.attachChild(this);

        ContainerVolume volume = container.get(ContainerVolume.class);
        log.info("containerVolumne:" + volume);

        // Work out how big to make our grid.  It should be
        // some multiple of 2 and it should be around the same size as the
        // container.

        // We're going to fiddle with +x +z to decide the slot count
        Vec3d size = volume.getSize().mult(100);
        double totalVolume = size.x * size.y * size.z;
        double area = size.x * size.z;
        double areaScale = Math.sqrt(totalVolume / area);

        // Sort of a cheesy way of taking some topological decisions out
        // of the randomness of slot size and mayor cardinal directions
        // vs diagonals.
        int xSlots = (int) Math.ceil(areaScale * size.x / (cellSize * 2)) * 2;
        int ySlots = (int) Math.ceil(areaScale * size.z / (cellSize * 2)) * 2;

        // After the increments the example grid is 9 by 5; the 0 slots from the NaN case become 1.
        xSlots++; // add one for the +z that isn't in the +x, +z grid
        ySlots++; // ditto above
        this.containerWidth = xSlots;
        this.containerHeight = ySlots;
        log.info("areaScale:" + areaScale + "  w:" + (areaScale * size.x) + " h:" + (areaScale * size.z));
        log.info("size:" + size + "  xSlots:" + xSlots + "  ySlots:" + ySlots);

        // Rows come from the z extent, so depth maps to the grid's downward axis.
        this.grid = new Grid(xSlots, ySlots, cellSize, 2);
        // The name and the "oid" user data both carry the container's numeric entity id.
        grid.setName("containerGrid:" + container.getId().getId());
        grid.setUserData("oid", container.getId().getId());
        grid.setGridColor(gridColor);
        // Lifts the grid slightly in z so it sits in front of the container's card.
        grid.move(0, 0, 0.1f);
        attachChild(grid);

        // The attach point for the model is probably good
        // as a card-center anchor.
        int outerWidth = containerItem.getItemType().getXSlots() * cellSize;
        int outerHeight = containerItem.getItemType().getYSlots() * cellSize;

        // These -start- coordinates that would put our grid cards aligned
        // with the card model.
        double xOffset = outerWidth * 0.5 - xSlots * cellSize * 0.5;
        double yOffset = outerHeight * 0.5 - ySlots * cellSize * 0.5;

        // The parent was always positioned at the card center point
        move((float) xOffset, (float) -yOffset, 0);

        // The grid is both the drag source and the drop target; onDragDone compares the session's
        // drop target against this grid.
        grid.addControl(dndControl);

        // For now, just register this help on top of the grid
        this.help = new HelpPopup(grid, parent::getGuiLocation, "Player Inventory");
        help.setText("Click the right mouse button for menu options.\n"
                + "Use the right or left mouse to drag an item to a different\n"
                + "slot.\n\n"
                + "Open inventory containers can be dragged around the\n"
                + "screen as needed.\n\n"
                + "Tips:\n"
                + "Right Mouse -> 'Look' may provide additional help about\n"
                + "a tool.\n"
                + "The 'Build Wand' is used for placing/removing blocks.\n"
                + "The 'Object Tool' is used for placing/modifying objects." );
        help.attach();

        // Started only after the grid exists, because addObject attaches each new item view to the
        // grid.
        items.start();

        // Lemur's DragHandler lets the whole container card, which carries this view as a child,
        // be dragged around the screen.
        CursorEventControl.addListenersToSpatial(containerItem, new DragHandler());

        // Clicks on the grid open item context menus; see ClickHandler.
        CursorEventControl.addListenersToSpatial(grid, new ClickHandler());
    }

    /**
     * Moves the container card; this view and its grid are children of it, so they follow.
     */
    public void setPosition( float x, float y ) {
        containerItem.setLocalTranslation(x, y, 0);
    }

    public void setPosition( Vector2f pos ) {
        containerItem.setLocalTranslation(pos.x, pos.y, 0);
    }

    public Vector2f getItemSize() {
        return containerItem.getItemSize();
    }

    public Vector2f getPosition() {
        Vector3f v = containerItem.getLocalTranslation();
        return new Vector2f(v.x, v.y);
    }

    /**
     * Undoes what the constructor set up: the help popup, the inventory tracking, this node's
     * attachment and the grid's drag-and-drop control.
     */
    public void release() {
        help.detach();
        items.stop();
        removeFromParent();
        grid.removeControl(dndControl);
    }

    /**
     * items.update() applies pending entity changes, which is what fires addObject, updateObject
     * and removeObject. Without it, views never reflect moves.
     */
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        items.update();
    }

    /**
     * Returns the first item whose shape covers the slot under the world point, or null for an
     * empty slot. The scan is linear over all tracked items.
     */
    public EntityId getEntityId( Vector3f world ) {
        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for (Item item : items.getArray()) {
            if (item.contains(slot.x, slot.y)) {
                return item.entity.getId();
            }
        }
        return null;
    }

    public ItemView getEntityView( Vector3f world ) {
        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for (Item item : items.getArray()) {
            if (item.contains(slot.x, slot.y)) {
                return item.view;
            }
        }
        return null;
    }

    /**
     * Example: local point (12, -7) with cellSize 5 gives slot (2, 1). The int cast truncates
     * toward zero, so points just left of or above the grid, such as x = -3, also map to slot 0.
     */
    private Vec3i getCellLocation( Vector3f world ) {
        Vector3f local = grid.worldToLocal(world, null);
        int xSlot = (int) (local.x / cellSize);
        int ySlot = (int) (-local.y / cellSize);
        return new Vec3i(xSlot, ySlot, 0);
    }

    /**
     * Pairs a contained entity with its view and its background border. in holds the last
     * ContainedIn read and stays null until update() runs, which addObject does at once.
     */
    private class Item {

        ItemView view;
        Entity entity;
        ContainedIn in;
        ObjectBorder border;

        public Item( Entity entity ) {
            this.entity = entity;
            this.view = parent.getItemView(entity);
            border = new ObjectBorder(grid, view.getItemType());
            border.attach();
        }

        /**
         * Slot coordinates are made relative to the item's origin so the item type's own shape
         * decides coverage.
         */
        public boolean contains( int xSlot, int ySlot ) {
            return view.getItemType().contains(xSlot - in.getX(), ySlot - in.getY());
        }

        /**
         * Axis-aligned rectangle test against the item type's full slot bounds. Example: an item
         * at (2, 1) of size 2 by 2 covers x 2 to 3. A candidate at x 4 (4 >= 2 + 2) or at x 0 with
         * width 2 (0 + 2 <= 2) does not overlap, so shared edges count as free.
         */
        public boolean intersects( int xSlot, int ySlot, int width, int height ) {
            if (xSlot + width <= in.getX()) {
                // The other item is to the left of ours
                return false;
            }
            if (ySlot + height <= in.getY()) {
                // The other item is above (y goes down) ours
                return false;
            }
            if (xSlot >= in.getX() + view.getItemType().getXSlots()) {
                // The other item is to the right of ours
                return false;
            }
            if (ySlot >= in.getY() + view.getItemType().getYSlots()) {
                // The other item is below (y goes down) ours
                return false;
            }

            // The only other real option is that one item was always
            // positioned outside one of the edges of the other  and that
            // has been covered.
            // Thus they must overlap
            return true;
        }

        /**
         * Converts the stored slot to grid-local units. For slot (3, 2) and cellSize 5 the view
         * goes to (15, -10). The border is moved to the same slot.
         */
        protected void updatePosition() {
            log.info("updatePosition() in:"+in.getContainer() + "  managed by:" + container.getId());
            if( !Objects.equals(in.getContainer(), container.getId()) ) {
                // Then this item isn't rendered here.                
                return;
            }
            float x = in.getX() * cellSize;
            float y = in.getY() * cellSize;
            view.setLocalTranslation(x, -y, 0);
            log.info("Moved to:" + view.getLocalTranslation() + "  world:" + view.getWorldTranslation());
            border.setPosition(in.getX(), in.getY());
        }

        /**
         * Refreshes the ContainedIn snapshot before positioning; contains and intersects use it
         * too.
         */
        protected void update() {
            this.in = entity.get(ContainedIn.class);
            updatePosition();
        }

        public void release() {
            border.detach();
        }

        @Override
        public String toString() {
            return "Item[" + entity + "]";
        }
    }

    /**
     * Translucent bordered quad sized to an item's slot footprint and drawn inside a grid. It
     * serves both as each stored item's background and as the drag preview.
     */
    private class ObjectBorder {

        int width;
        int height;
        Geometry border;
        GuiMaterial material;
        Grid parentGrid;

        public ObjectBorder( Grid parentGrid, ItemType type ) {
            this(parentGrid, type.getXSlots(), type.getYSlots());
        }

        public ObjectBorder( Grid parentGrid, int width, int height ) {
            this.parentGrid = parentGrid;
            setSize(width, height);
        }

        public void setSize( ItemType type ) {
            setSize(type.getXSlots(), type.getYSlots());
        }

        /**
         * Rebuilds the quad only when the size changes. The fields start at 0, so the first call
         * with a real size builds it.
         */
        public void setSize( int width, int height ) {
            if (this.width == width && this.height == height) {
                return;
            }
            this.width = width;
            this.height = height;

            // Remembers whether an old quad was attached so the rebuilt one goes back into the
            // grid.
            boolean attached = false;
            if (border != null) {
                border.removeFromParent();
                attached = true;
            }

            // Lemur's three-by-three quad stretches the bordered texture as a nine-patch, so the
            // edges keep their look at any slot size.
            TbtQuad quad = new TbtQuad(width * cellSize, height * cellSize,
                    1, 1, 126, 126, 128, 128, 0.2f);

            // We don't care about collisions for this geometry
            border = new Geometry("item back", quad) {
                @Override
                public int collideWith( Collidable other,
                                        CollisionResults results ) {
                    return 0;
                }
            };
            // Transparent bucket, alpha blending and no depth write let stacked translucent layers
            // blend instead of hiding one another.
            border.setQueueBucket(RenderQueue.Bucket.Transparent);

            // Set up a border
            Texture texture = GuiGlobals.getInstance().loadTexture("Interface/bordered-gradient.png", false, false);
            material = GuiGlobals.getInstance().createMaterial(texture, false);
            material.setColor(itemColor);
            material.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            material.getMaterial().getAdditionalRenderState().setDepthWrite(false);
            border.setMaterial(material.getMaterial());

            // Stores 2 under the "layer" user data key.
            border.setUserData("layer", 2);

            if (attached) {
                attach();
            }
        }

        /**
         * The quad's origin is its lower-left corner while slots grow downward, so y is shifted by
         * the height. Slot (2, 1) with height 3 gives (10, -20), placed just behind the grid's
         * items in z.
         */
        public void setPosition( int xSlot, int ySlot ) {
            border.setLocalTranslation(xSlot * cellSize,
                    -(ySlot + this.height) * cellSize, 0.05f);
        }

        /**
         * Re-attaching to a new grid moves the border there, because jME detaches a child from its
         * old parent on attachChild. The same grid is a no-op.
         */
        public void setParentGrid( Grid parentGrid ) {
            if (this.parentGrid == parentGrid) {
                return;
            }
            this.parentGrid = parentGrid;
            attach();
        }

        public void attach() {
            parentGrid.attachChild(border);
        }

        public void detach() {
            border.removeFromParent();
        }
    }

    /**
     * Tracks entities with ContainedIn, ObjectVolume and ShapeInfo whose ContainedIn container
     * field equals this container, keeping one Item per entity.
     */
    private class ContainerInventory extends EntityContainer<Item> {

        public ContainerInventory( EntityData ed, EntityId containerId ) {
            super(ed, ContainedIn.class, ObjectVolume.class, ShapeInfo.class);
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", containerId));
        }

        @Override
        public Item[] getArray() {
            return super.getArray();
        }

        @Override
        protected Item addObject( Entity e ) {
            log.info("add item:" + e);
            Item item = new Item(e);
            grid.attachChild(item.view);
            updateObject(item, e);
            return item;
        }

        @Override
        protected void updateObject( Item object, Entity e ) {
            log.info("update item:" + object);
            object.update();
        }

        @Override
        protected void removeObject( Item object, Entity e ) {
            log.info("remove item:" + object);
            grid.detachChild(object.view);
            object.release();
        }
    }

    private class DragAndDropHandler implements DragAndDropListener {

        public DragAndDropHandler() {
        }

        @Override
        public Draggable onDragDetected( DragEvent event ) {
            log.info(container.getId() + ":onDragDetected(" + event + ")");

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());
            log.info("hit cell:" + slot);
            Item hit = null;
            for (Item item : items.getArray()) {
                if (item.contains(slot.x, slot.y)) {
                    hit = item;
                    break;
                }
            }
            log.info("   hit:" + hit);
            if (hit == null) {
                // Then there wasn't any item to drag
                return null;
            }

            // Light up the grid as an active grid
            grid.setGridColor(activeColor);

            event.getSession().set("item", hit);
            event.getSession().set("gridLocation", hit);

            // A separate preview border that ItemDraggable recolors as the drag status changes.
            ObjectBorder dragBorder = new ObjectBorder(grid, hit.view.getItemType());
            dragBorder.attach();

            // Maybe we can drag the item more naturally if we reparent it
            // instead of it 'melting' from its current position
            Vector3f world = hit.view.getWorldTranslation();
            Vector3f loc = parent.getContainerRoot().worldToLocal(world, null);
            hit.view.setLocalTranslation(loc);
            parent.getContainerRoot().attachChild(hit.view);

            return new ItemDraggable(event.getViewPort(), hit, dragBorder, event.getLocation());
        }

        @Override
        public void onDragEnter( DragEvent event ) {
            log.info(container.getId() + ":+++++++ onDragEnter(" + event + ")");

            grid.setGridColor(activeColor);

            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable) session.getDraggable();

            draggable.border.setParentGrid(grid);
            draggable.border.attach();
        }

        @Override
        public void onDragExit( DragEvent event ) {
            log.info(container.getId() + ":------- onDragExit(" + event + ")");

            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable) session.getDraggable();
            draggable.border.detach();  // will get reattached hopefully

            grid.setGridColor(gridColor);
        }

        @Override
        public void onDragOver( DragEvent event ) {
            log.info(container.getId() + ":onDragOver(" + event + ")");

            DragSession session = event.getSession();
            Item item = session.get("item", (Item) null);
            ItemType type = item.view.getItemType();

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());

            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x / cellSize);
            int ySlot = Math.round(-loc.y / cellSize);

            // Make sure we are still in range
            boolean valid = true;
            if (xSlot < 0 || ySlot < 0) {
                valid = false;
            } else if (xSlot + type.getXSlots() > containerWidth) {
                valid = false;
            } else if (ySlot + type.getYSlots() > containerHeight) {
                valid = false;
            }

            if (!valid) {
                event.getSession().setDragStatus(DragStatus.NoTarget);
                return;
            }

            ItemDraggable draggable = (ItemDraggable) session.getDraggable();
            draggable.border.setPosition(xSlot, ySlot);

            // Check for overlap with any other item
            Item overlap = null;
            for (Item it : items.getArray()) {
                if (it != item && it.intersects(xSlot, ySlot,
                        type.getXSlots(), type.getYSlots())) {
                    overlap = it;
                    break;
                }
            }
            log.info("overlap:" + overlap);

            if (overlap == null) {
                event.getSession().setDragStatus(DragStatus.ValidTarget);
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }
        }

        @Override
        public void onDrop( DragEvent event ) {
            log.info(container.getId() + ":onDrop(" + event + ")");

            DragSession session = event.getSession();
            Item item = session.get("item", (Item) null);
            ItemType type = item.view.getItemType();

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());

            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x / cellSize);
            int ySlot = Math.round(-loc.y / cellSize);

            boolean valid = true;
            if (valid) {
                containerItem.runAction("drop", item.entity.getId(), xSlot, ySlot);
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }
        }

        @Override
        public void onDragDone( DragEvent event ) {
            log.info(container.getId() + ":onDragDone(" + event + ")");

            grid.setGridColor(gridColor);

            DragSession session = event.getSession();
            log.info(" status:" + session.getDragStatus() + "  drop target:" + session.getDropTarget());
            log.info("  grid:" + grid);

            ItemDraggable draggable = (ItemDraggable) session.getDraggable();
            draggable.border.detach();

            if (session.getDropTarget() == null) {
                Item item = session.get("item", (Item) null);

                // Then this was canceled, so put the item back in the grid
                grid.attachChild(item.view);
                item.update();
            } else if (session.getDropTarget() == grid) {
                Item item = session.get("item", (Item) null);
                grid.attachChild(item.view);
                item.update();
            }
        }
    }

    /**
     * DefaultDraggable moves the item's view with the cursor; this subclass also carries the
     * preview border to recolor.
     */
    private class ItemDraggable extends DefaultDraggable {

        private Item item;
        private ObjectBorder border;

        public ItemDraggable( ViewPort viewPort, Item item, ObjectBorder border, Vector2f start ) {
            super(viewPort, item.view, start);
            if (item.view == null) {
                throw new IllegalArgumentException("Item view is null:" + item);
            }
            this.item = item;
            this.border = border;
        }

        @Override
        public void updateDragStatus( DragStatus status ) {
            log.info("updateDragStatus(" + status + ")");
            switch (status) {
                case InvalidTarget:
                    border.material.setColor(invalidColor);
                    grid.setGridColor(activeColor);
                    break;
                case ValidTarget:
                    border.material.setColor(pendingColor);
                    grid.setGridColor(activeColor);
                    break;
                default:
                    border.material.setColor(nullColor);
                    grid.setGridColor(gridColor);
                    break;
            }
        }

        public void release() {
        }
    }

    /**
     * Treats a small press-and-release on the grid as a click; a click with the context button
     * opens the action menu of the item under the cursor.
     */
    private class ClickHandler extends DefaultCursorListener {

        /**
         * Button index 1, the right mouse button in jME's numbering.
         */
        private int contextButton = 1;
        private float xDown, yDown;
        /**
         * Kept from cursor motion because the click is resolved from the last point the cursor hit
         * on the grid; with none, the click is ignored.
         */
        private CollisionResult lastCollision;

        /**
         * Finds the clicked item as onDragDetected does, clears other popups, then asks the
         * container item to run "itemActions" for that entity.
         */
        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if (event.getButtonIndex() == contextButton) {
                log.info("Context popup:" + lastCollision);
                if (lastCollision == null) {
                    return;
                }

                Vec3i slot = getCellLocation(lastCollision.getContactPoint());
                log.info("hit cell:" + slot);
                Item hit = null;
                for (Item item : items.getArray()) {
                    if (item.contains(slot.x, slot.y)) {
                        hit = item;
                        break;
                    }
                }
                log.info("   hit:" + hit);
                if (hit == null) {
                    // Then there wasn't any item clicked
                    return;
                }

                // Maybe there is some kind of 'clear' event that we
                // should broadcast instead, but that also requires a
                // public way to get all of the popups.  And I think that
                // the onCloseRequested() method probably wouldn't cascade
                // close the child popups anyway.
                parent.clearPopups();

                containerItem.runAction("itemActions", hit.entity.getId());
            }
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            this.lastCollision = event.getCollision();
        }

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if (event.getButtonIndex() == contextButton) {

            }
            // Press and release count as a click only if the cursor moved less than 3 pixels on
            // both axes. A press at (100, 200) released at (102, 199) is a click; released at
            // (104, 200) it is not.
            if (event.isPressed()) {
                this.xDown = event.getX();
                this.yDown = event.getY();
            } else {
                float x = event.getX();
                float y = event.getY();

                if (Math.abs(x - xDown) < 3 && Math.abs(y - yDown) < 3) {
                    // It was a click
                    click(event, target, capture);
                }
            }
        }
    }
}
