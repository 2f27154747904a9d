/*
 * Client app state that lists the player's own clothing designs in a Lemur window and hands one
 * design at a time to ClothingEditorState. An inner EntityContainer watches entities with
 * ClothingInfo, ShapeInfo and ObjectName whose ClothingInfo parent is the player. It wraps each
 * one in a Clothing that builds a block model from its cell array, and keeps clothingModel sorted
 * by name for the ListBox. The editing field decides which UI shows: resetEditing() shows the list
 * window when it is null and opens the editor otherwise. New, edit and copy set editing, while
 * saveEdit() and cancelEdit() clear it to return to the list.
 */
package zenratia.client.ui.clothing;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.SpatialComponent;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.net.ClothingData;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClothingSelectorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingSelectorState.class);
        
    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
    
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;
    
    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;
    
    private ClothingContainer clothes;    
    /**
     * Backs the ListBox. Only ClothingContainer adds or removes entries, keeping them in name
     * order, and onDisable() empties it.
     */
    private VersionedList<Clothing> clothingModel = new VersionedList<>();
    private ListBox<Clothing> clothingList;
    private VersionedReference<Integer> selectionRef; 
    /**
     * The last selection seen by updateSelection(). editClothing() and copyClothing() act on it
     * and return early while it is null.
     */
    private Clothing selectedClothing;
    
    /**
     * Data currently open in the editor, or null while the list window is showing. It is not
     * cleared on disable, so the editor comes back on the next enable.
     */
    private ClothingData editing = null;
        
    private HelpPopup help;
         
    /**
     * Starts disabled, so onEnable() and the per-frame update wait until something enables the
     * state.
     */
    public ClothingSelectorState() {
        setEnabled(false);
    }
 
    protected void resetEditing() {
        // With nothing being edited, the window is reattached under the perspective GUI root and
        // the editor is disabled. Otherwise the editor receives the data before the window is
        // removed.
        if( editing == null ) {
            getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
            getState(ClothingEditorState.class).setEnabled(false);
        } else {
            getState(ClothingEditorState.class).editClothing(editing);
            window.removeFromParent();
        }
    }

    protected void newClothing() {        
        // A fresh design has no entity id, the name "New Clothing", the object name "Object" and a
        // new CellArray(32).
        editing = new ClothingData(null, "New Clothing", "Object",  
                                   new CellArray(32) );
        resetEditing();
    }

    protected void editClothing() {
        if( selectedClothing == null ) {
            return;
        }
        // A Clothing whose shape is not a "fab" shape, or whose fetched array is null, has no cell
        // data, so the user gets an error dialog instead of the editor.
        if( selectedClothing.cellArray == null ) {
            log.error("Clothing array is null:" + selectedClothing);
            getState(GuiState.class).showError("Invalid Clothing", "Selected clothing has no cell data.");
            return;
        }
 
        ClothingInfo info = selectedClothing.clothingInfo;
        String clothingName = info.getName();
        String objectName = selectedClothing.objectName.getName(ed);
        // Passing the entity's id, unlike newClothing() and copyClothing(), ties the edited data
        // to the existing item.
        editing = new ClothingData(selectedClothing.entity.getId(), clothingName, objectName, selectedClothing.cellArray);
        resetEditing();
    }

    protected void copyClothing() {
        if( selectedClothing == null ) {
            return;
        }
        // As in editClothing(), an item without a cell array cannot be copied.
        if( selectedClothing.cellArray == null ) {
            getState(GuiState.class).showError("Invalid Clothing", "Selected clothing has no cell data.");
            return;
        }

        ClothingInfo info = selectedClothing.clothingInfo;
        // Example: copying "Hat" opens "Hat Copy" with the same object name and cell array but a
        // null id, as in newClothing().
        String clothingName = info.getName() + " Copy";
        String objectName = selectedClothing.objectName.getName(ed);
        editing = new ClothingData(null, clothingName, objectName, selectedClothing.cellArray);
        resetEditing();
    }

    protected void saveEdit( ClothingData clothing, boolean close ) {
        // Saving always goes through the game session. close decides whether the editor stays open
        // for more changes or the list window returns.
        sessionState.getGameSession().saveClothingData(clothing);
        if( close ) {
            editing = null;
            resetEditing();
        }
    }
    
    protected void cancelEdit() {
        editing = null;
        resetEditing();
    }
  
    @Override
    protected void initialize( Application app ) {
        // States fetched with true must already be attached, or getState throws.
        this.sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.player = sessionState.getGameSession().getAvatar();
                
        this.geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        this.carveIncludes = getState(GameSessionState.class, true).getCarveIncludes();        
        
        // Tracks only entities owned by this player. It is started in onEnable() and stopped in
        // onDisable().
        this.clothes = new ClothingContainer(player, ed);        
        
        window = new Container(new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        window.addChild(new Label("Temporary Clothing Selector", new ElementId("window.title")));
        
        // CallMethodAction finds the target method by its name, so renaming newClothing() breaks
        // this button. The same holds for the Edit and Copy buttons below.
        window.addChild(new ActionButton(new CallMethodAction(this, "newClothing")));
        
        window.addChild(new Label("Your Clothings:"));
        clothingList = window.addChild(new ListBox<>(clothingModel));
        // Reuses the default Button view and adds the item's 3D model as a right-aligned icon.
        // Each call wraps that item's single model Node in a new SpatialComponent.
        clothingList.setCellRenderer(new DefaultCellRenderer<Clothing>() {
                @Override
                public Panel getView( Clothing clothing, boolean selected, Panel existing ) {
                    existing = super.getView(clothing, selected, existing);
                    Button b = (Button)existing;
                    
                    // Set the text alignment in the UI to center
                    b.setTextVAlignment(VAlignment.Center);
                    
                    // Create a spatial for the icon
                    SpatialComponent spatialComponent = new SpatialComponent(clothing.model);
                    spatialComponent.setMargin(15, 5, 0);
                    // Caps the icon at 50 units per axis; the model Node itself is scaled by 10 in
                    // Clothing's constructor.
                    spatialComponent.setMaxSize(50, 50, 50);
                    spatialComponent.setHAlignment(HAlignment.Right);
                    b.setIcon(spatialComponent);                    
                    
                    return b;
                }                            
            });
        // The selection is polled through this reference in update() rather than through
        // listeners.
        selectionRef = clothingList.getSelectionModel().createSelectionReference();
        
        editButton = window.addChild(new ActionButton(new CallMethodAction(this, "editClothing"))); 
        // Edit and Copy stay disabled until updateSelection() sees a selected item.
        editButton.setEnabled(false);
        copyButton = window.addChild(new ActionButton(new CallMethodAction(this, "copyClothing")));
        copyButton.setEnabled(false);
    
        this.help = new HelpPopup(window, getState(PerspectiveGuiState.class)::getGuiLocation, "Clothing");
        help.setText( "Select 'New Clothing' to create a new clothing.", "",
                      "Select an existing clothing design and click 'Edit'", 
                      "or 'Copy' to edit that clothing or a copy of that", "clothing.", "",
                      "To use clothing in the world, open the 'Character'", 
                      "menu and select an item of clothing from the 'Clothing", 
                      "Selector' list and click 'Wear'.", 
                      "To remove clothing, select it in the lower 'Weairing'", 
                      "list and click 'Remove'.", "", 
                      "Clothing is layered in the order that it is worn." );
                              
        // Add it to the sub-menu
        getState(PlayerMenuState.class, true).addSubmenu("Clothing", this);
    }
 
    @Override
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void onEnable() {
        clothes.start();
        // resetEditing() restores whichever of the list window or the editor was showing when the
        // state was disabled.
        updateDialogPosition();
        resetEditing();
        help.attach();
    }

    @Override
    public void update( float tpf ) {
        boolean invalid = false;
        
        // Get any clothings that just got updated
        if( clothes.update() ) {
            invalid = true;
        }
        
        if( selectionRef.update() ) { 
            updateSelection(); 
            invalid = true;
        }
        
        // Repositioned every frame, so the window follows GUI resizes and changes in its own size.
        updateDialogPosition();
    }
    
    @Override
    protected void onDisable() {
        // The editor goes too; onEnable() reopens it through resetEditing() while editing is set
        getState(ClothingEditorState.class).setEnabled(false);
        help.detach();
        clothes.stop();
        window.removeFromParent();
        // The list is emptied while disabled; clothes.start() refills it through addObject() on
        // the next enable.
        clothingModel.clear();
    }
    
    protected void updateDialogPosition() {
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = window.getSize();
        // Puts the window's right edge half a unit left of the screen centre and centres it
        // vertically, because Lemur panels hang down from their translation. For a 1280x720 GUI
        // and a 300x200 window, the corner lands at (339.5, 460).
        window.setLocalTranslation(screen.x * 0.5f - pref.x - 0.5f, screen.y * 0.5f + pref.y * 0.5f, 0);
    }
    
    protected void updateSelection() {
        Clothing clothing = clothingList.getSelectedItem();
        // Compared by identity; an unchanged selection leaves the buttons as they are.
        if( clothing == selectedClothing ) {
            return;
        }
        
        selectedClothing = clothing;
        editButton.setEnabled(selectedClothing != null);
        copyButton.setEnabled(selectedClothing != null);
    }

    /**
     * List entry for one clothing entity. It keeps the entity's components, resolves its shape to
     * a cell array and builds a block model into its own Node for the list icon.
     */
    private class Clothing {
        private Entity entity;
        
        private ClothingInfo clothingInfo;
        private ObjectName objectName;
        
        private ShapeInfo shape;
        /**
         * When true, update() carves the generated geometry with GeomUtils.carve at 0.25 using
         * carveIncludes.
         */
        private boolean carved;
        private CellArrayId cellArrayId;
        private CellArray cellArray;
        
        private Node model;
        
        public Clothing( Entity entity ) {
            this.entity = entity;
            this.model = new Node("model:" + entity.getId());
            model.setLocalScale(10);
        }

        public void update() {
            // Components are re-read on every call. clothingInfo must be present because the model
            // name and toString() use its name.
            this.clothingInfo = entity.get(ClothingInfo.class);
            this.objectName = entity.get(ObjectName.class);
            this.shape = entity.get(ShapeInfo.class);
            model.setName("model:" + entity.getId() + ", " + clothingInfo.getName());
             
            String shapeId = shape.getShapeName(ed);
            log.info("shapeId:" + shapeId);
        
            ShapeName shapeName = ShapeName.parse(shapeId);
            log.info("shapeName:" + shapeName);
            
            // Backwards compat
            if( shapeId.startsWith("f_") ) {
                shapeId = shapeId.substring(2);
                if( shapeId.endsWith(".ca") ) {
                    shapeId = shapeId.substring(0, shapeId.length() - 3);
                }
                shapeName = new ShapeName("fab", shapeId);
                log.info("backwards compat: shapeName:" + shapeName);
            }
            
            CellArrayId id;
            if( "fab".equals(shapeName.getType()) ) {
                id = CellArrayId.fromString(shapeName.getName());
            } else {
                id = null;
            }
            log.info("id:" + id);        
            
            // The model is rebuilt only when the cell array id changes; the component and name
            // updates above still apply.
            if( Objects.equals(cellArrayId, id) ) {
                // No change
                return;
            }
            this.cellArrayId = id;
            
            if( cellArrayId != null ) {
                // An id of null clears cellArray instead, which makes editClothing() and
                // copyClothing() refuse this item.
                this.cellArray = sessionState.getGameSession().getCellArray(cellArrayId);
                
                log.info("cellArray:" + cellArray);
                // Generate the geometry                
                geomFactory.generateBlocks(model, cellArray, new ConstantCellData(LightUtils.DIRECT_SUN), true);
                if( carved ) {
                    GeomUtils.carve(model, 0.25f, carveIncludes);
                }
            } else {
                this.cellArray = null;
            }            
        }
        
        @Override
        public String toString() {
            return clothingInfo.getName();
        }
    }
    
    private class ClothingContainer extends EntityContainer<Clothing> {

        /**
         * Ordering.usingToString compares Clothing.toString(), the clothing name, so entries sort
         * by String order of their names.
         */
        private Comparator<? super Clothing> comparator = Ordering.usingToString();
        
        public ClothingContainer( EntityId player, EntityData ed ) {
            super(ed, ClothingInfo.class, ShapeInfo.class, ObjectName.class);            
            // Only entities whose ClothingInfo "parent" field equals the player id pass, and all
            // three component types are required.
            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals(ClothingInfo.class, "parent", player);
            setFilter(filter);
        }
 
        @Override
        protected Clothing addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            Clothing object = new Clothing(e);
            // updateObject() runs before the binary search because toString(), which the
            // comparator uses, needs clothingInfo.
            updateObject(object, e);
            if( comparator != null ) {
                int index = Collections.binarySearch(clothingModel, object, comparator);
                if( index < 0 ) {
                    // A negative result encodes the insertion point as -(point) - 1, so -3 becomes
                    // index 2 and the list stays sorted. When a name is equal, the search returns
                    // a matching index and the new item goes in at that index.
                    index = -(index + 1);
                }
                clothingModel.add(index, object);
            } else {
                clothingModel.add(object);
            }
            
            return object;
        }
 
        @Override
        protected void updateObject( Clothing object, Entity e) {
            // A renamed item keeps its position; only addObject() places items in sorted order.
            object.update();
        }
      
        @Override
        protected void removeObject( Clothing object, Entity e) {
            // Removal uses equals(), which Clothing does not override, so it matches by identity.
            clothingModel.remove(object);
        }
    }     
}
