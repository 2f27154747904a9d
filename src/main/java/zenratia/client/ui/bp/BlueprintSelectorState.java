/*
 * Shows the player's blueprints as a sorted list of rendered previews and hands the chosen one to
 * BlueprintEditorState. BlueprintContainer watches the entities whose BlueprintInfo parent is the
 * player. It wraps each one in a Blueprint that loads its cell array and builds a model, and it
 * keeps blueprintModel, which backs the ListBox, sorted by name. The editing field decides which
 * screen is shown. The new, edit and copy actions set it, and cancelEdit() or saveEdit() with
 * close clear it. resetEditing() then either shows this window or opens the editor. Each frame,
 * update() applies entity changes, picks up selection changes and re-centres the window.
 */
package zenratia.client.ui.bp;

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
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3i;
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
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.BlueprintData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueprintSelectorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlueprintSelectorState.class);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;

    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;
    private ActionButton deleteButton;

    private BlueprintContainer blueprints;
    private VersionedList<Blueprint> blueprintModel = new VersionedList<>();
    private ListBox<Blueprint> blueprintList;
    private VersionedReference<Integer> selectionRef;
    private Blueprint selectedBlueprint;

    /**
     * Null means the selector window is shown. Otherwise this holds the blueprint data open in the
     * editor.
     */
    private BlueprintData editing = null;

    private HelpPopup help;

    /**
     * Starts disabled. initialize() registers it as the "Blueprints" submenu of PlayerMenuState.
     */
    public BlueprintSelectorState() {
        setEnabled(false);
    }

    /**
     * The only place that switches between the selector window and the editor. Every change to
     * editing must be followed by a call here.
     */
    protected void resetEditing() {
        if( editing == null ) {
            // Make sure our window is visible... and disable the
            // editor
            getState(PerspectiveGuiState.class, true)
                    .getRoot().attachChild(window);
            getState(BlueprintEditorState.class)
                    .setEnabled(false);
        } else {
            // Show the editor and hide our window
            getState(BlueprintEditorState.class)
                    .editBlueprint(editing);
            window.removeFromParent();
        }
    }

    protected void newBlueprint() {
        // A null entity id means there is no existing blueprint behind this data, so saving it
        // creates a new one.
        editing = new BlueprintData(null, "New Blueprint", "Object",
                0.25, new Vec3i(),
                new CellArray(20), false);
        resetEditing();
    }

    /**
     * Passes the selected entity's id, so that a save applies to the existing blueprint rather
     * than creating a new one.
     */
    protected void editBlueprint() {
        if( selectedBlueprint == null ) {
            return;
        }

        // A Blueprint gets no cell array when its shape name does not end in ".ca" (see
        // Blueprint.update()).
        if( selectedBlueprint.cellArray == null ) {
            // We can't create a blueprint with no cell array.  Maybe
            // cell array selection by name will be more important if
            // there isn't an attached array?
            log.error("Blueprint array is null:" + selectedBlueprint);
            getState(GuiState.class)
                    .showError("Invalid Blueprint", "Selected blueprint has no cell data.");
            return;
        }

        BlueprintInfo info = selectedBlueprint.bpInfo;

        String bpName = info.getName();
        String objectName = selectedBlueprint.objectName.getName(ed);

        editing = new BlueprintData(selectedBlueprint.entity.getId(),
                                    bpName, objectName,
                                    0.25, info.getOffset(),
                                    selectedBlueprint.cellArray, selectedBlueprint.carved);
        resetEditing();

    }

    /**
     * Same as editBlueprint(), except the id is null so a save makes a new blueprint, and " Copy"
     * is appended to the name. For example, "Tower" becomes "Tower Copy".
     */
    protected void copyBlueprint() {
        if( selectedBlueprint == null ) {
            return;
        }
        // As in editBlueprint(), a blueprint without a cell array cannot be copied.
        if( selectedBlueprint.cellArray == null ) {
            getState(GuiState.class)
                    .showError("Invalid Blueprint", "Selected blueprint has no cell data.");
            return;
        }

        BlueprintInfo info = selectedBlueprint.bpInfo;

        String bpName = info.getName() + " Copy";
        String objectName = selectedBlueprint.objectName.getName(ed);

        editing = new BlueprintData(null, // we're creating a copy
                                    bpName, objectName,
                                    0.25, info.getOffset(),
                                    selectedBlueprint.cellArray, selectedBlueprint.carved);
        resetEditing();
    }

    /**
     * Only asks for confirmation. The "Delete" choice calls doDelete() by method name, so renaming
     * doDelete() also means changing that string.
     */
    protected void deleteBlueprint() {
        if( selectedBlueprint == null ) {
            return;
        }

        BlueprintInfo info = selectedBlueprint.bpInfo;

        getState(OptionPanelState.class).show("Delete Blueprint?",
                "Really delete " + info.getName() + "?",
                new Action[]{
                    new CallMethodAction("Delete", this, "doDelete"),
                    new EmptyAction("Cancel")
                });
    }

    /**
     * Sends the delete as a game session action for the player, using the entity id of the
     * blueprint selected when confirmed. This method does not change blueprintModel itself.
     */
    protected void doDelete() {
        sessionState.getGameSession()
                .runAction(player, "deleteBlueprint", new Object[] {selectedBlueprint.entity.getId()});
    }

    /**
     * With close false the editor stays open on the same data, so the user can keep working after
     * a save.
     */
    protected void saveEdit( BlueprintData blueprint, boolean close ) {
        sessionState.getGameSession().saveBlueprintData(blueprint);

        if( close ) {
            editing = null;
            resetEditing();
        }
    }

    protected void cancelEdit() {
        editing = null;
        resetEditing();
    }

    protected void initialize(Application app) {

        this.sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.player = sessionState.getGameSession().getAvatar();
        // The geometry factory and carve filter are kept for Blueprint.update(), which builds each
        // preview model with them.
        this.geomFactory = getState(GameSessionState.class, true)
                .getModelGeometryFactory();
        this.carveIncludes = getState(GameSessionState.class, true)
                .getCarveIncludes();

        this.blueprints = new BlueprintContainer(player, ed);

        window = new Container(new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        window.addChild(new Label("Temporary Blueprint Selector", new ElementId("window.title")));

        // CallMethodAction finds its method by name. The same applies to the edit, copy and delete
        // buttons below.
        window.addChild(new ActionButton(new CallMethodAction(this, "newBlueprint")));

        window.addChild(new Label("Your Blueprints:"));

        blueprintList = window.addChild(new ListBox<Blueprint>(blueprintModel));
        // The default renderer's view is cast to Button so a preview icon can be attached to it.
        blueprintList.setCellRenderer(new DefaultCellRenderer<Blueprint>() {
            @Override
            public Panel getView( Blueprint bp, boolean selected, Panel existing ) {
                // Getting our button setup
                existing = super.getView(bp, selected, existing);
                Button b = (Button)existing;
                b.setTextVAlignment(VAlignment.Center);

                // A new SpatialComponent is made on each call, and each one wraps the blueprint's
                // shared model node.
                SpatialComponent spatialComponent = new SpatialComponent(bp.model);
                spatialComponent.setMargin(15, 5, 0);
                spatialComponent.setMaxSize(50, 50, 50);
                spatialComponent.setHAlignment(HAlignment.Right);
                b.setIcon(spatialComponent);

                return b;
            }
        });
        // Polled in update() rather than through a listener, so selection changes are handled on
        // the next frame.
        this.selectionRef = blueprintList.getSelectionModel().createSelectionReference();

        editButton = window.addChild(new ActionButton(new CallMethodAction(this, "editBlueprint")));
        // These three buttons stay disabled until updateSelection() sees a non-null selected item.
        editButton.setEnabled(false);
        copyButton = window.addChild(new ActionButton(new CallMethodAction(this, "copyBlueprint")));
        copyButton.setEnabled(false);
        deleteButton = window.addChild(new ActionButton(new CallMethodAction(this, "deleteBlueprint")));
        deleteButton.setEnabled(false);

        help = new HelpPopup(window,
                getState(PerspectiveGuiState.class)::getGuiLocation,
                "Blueprints");
        help.setText("Select 'New Blueprint' to create a new blueprint.", "",
                     "Select an existing blue print and click 'Edit' or", "'Copy' to edit that blueprint or a copy of that",
                     "blueprint.", "",
                     "To use a blueprint in the world, open the player", "inventory (i) and equip the Object Tool.",
                     "With the Object Tool equipped, the mouse wheel will", "select a blueprint for placing in the world. The",
                     "selected blueprint will appear at the bottom center", "of the screen.");

        getState(PlayerMenuState.class, true).addSubmenu("Blueprints", this);
    }

    protected void cleanup(Application app) {
    }

    /**
     * The container is started before resetEditing(). If editing was still set when the state was
     * disabled, resetEditing() reopens the editor instead of the list.
     */
    protected void onEnable() {

        blueprints.start();

        updateDialogPosition();

        // Make sure we are showing the right dialog
        resetEditing();

        help.attach();
    }

    /**
     * blueprints.update() applies pending entity changes through addObject(), updateObject() and
     * removeObject(). The position is recomputed every frame, so the window follows changes in GUI
     * size and in its own size.
     */
    public void update( float tpf ) {
        boolean invalid = false;
        if( blueprints.update() ) {
            invalid = true;
        }
        if( selectionRef.update() ) {
            updateSelection();
            invalid = true;
        }

        updateDialogPosition();
    }

    /**
     * Stopping the container and clearing the model means onEnable() rebuilds the list from
     * scratch through addObject().
     */
    protected void onDisable() {
        // The editor goes too; onEnable() reopens it through resetEditing() while editing is set
        getState(BlueprintEditorState.class).setEnabled(false);
        help.detach();
        blueprints.stop();
        window.removeFromParent();
        blueprintModel.clear();
    }

    /**
     * The window's right edge sits just left of the screen's centre, and the window is centred
     * vertically. For a 1280x720 GUI and a 300x400 window, the translation is (339.5, 560), since
     * the window hangs down from its top-left corner.
     */
    protected void updateDialogPosition() {

        Vector2f screen = getState(PerspectiveGuiState.class, true)
                .getGuiSize();

        Vector3f pref = window.getSize();
        window.setLocalTranslation(screen.x * 0.5f - pref.x - 0.5f, screen.y * 0.5f + pref.y * 0.5f, 0);
    }

    /**
     * Compares by reference, so only a change to a different Blueprint object changes the buttons.
     * A null selection disables all three.
     */
    protected void updateSelection() {
        log.info("updateSelection() to:" + blueprintList.getSelectedItem());
        Blueprint bp = blueprintList.getSelectedItem();
        if( bp == selectedBlueprint ) {
            return;
        }
        selectedBlueprint = bp;
        editButton.setEnabled(selectedBlueprint != null);
        copyButton.setEnabled(selectedBlueprint != null);
        deleteButton.setEnabled(selectedBlueprint != null);
    }

    /**
     * Clearing and then setting the same index bumps the selection version, so update() calls
     * updateSelection() again. The index is kept, not the blueprint, so after an insert or remove
     * above it a different item may end up selected.
     */
    protected void resetSelection() {
        log.info("resetSelection()");
        Integer index = blueprintList.getSelectionModel().getSelection();
        log.info("Existing index:" + index);
        if( index == null ) {
            return;
        }
        blueprintList.getSelectionModel().clear();
        blueprintList.getSelectionModel().setSelection(index);
    }

    /**
     * Wraps one blueprint entity with its current components, the cell array loaded from its
     * shape, and a preview model node built from that array.
     */
    private class Blueprint {
        private Entity entity;
        private BlueprintInfo bpInfo;
        private ObjectName objectName;
        private ShapeInfo shape;
        private boolean carved;
        private CellArrayId cellArrayId;
        private CellArray cellArray;
        private Node model;

        public Blueprint( Entity entity ) {
            this.entity = entity;

            // Create the model node
            model = new Node("model:" + entity.getId());
            // Scales the preview up ten times, to the size the list icon works with.
            model.setLocalScale(10);
        }

        /**
         * Reads the shape name. A "c_" prefix marks the blueprint as carved and is stripped, and a
         * ".ca" suffix names a cell array file. For example, "c_house.ca" gives carved true and
         * file "house.ca", while a name without ".ca" gives a null id and no cell array.
         */
        public void update() {
            this.bpInfo = entity.get(BlueprintInfo.class);
            this.objectName = entity.get(ObjectName.class);
            this.shape = entity.get(ShapeInfo.class);

            model.setName("model:" + entity.getId() + ", " + bpInfo.getName());

            String shapeId = shape.getShapeName(ed);
            this.carved = shapeId.startsWith("c_");
            if( carved ) {
                shapeId = shapeId.substring(2);
            }
            log.info("shapeId:" + shapeId);
            CellArrayId id;
            if( shapeId.endsWith(".ca") ) {
                id = CellArrayId.fromFileName(shapeId);
            } else {
                id = null;
            }

            // The array is fetched and the model built only when the id changes, so updates to
            // other components reuse the existing model.
            if( !Objects.equals(cellArrayId, id) ) {
                cellArrayId = id;
                if( cellArrayId != null ) {
                    cellArray = sessionState.getGameSession().getCellArray(cellArrayId);
                    // Generate the model geometry from the cell array
                    geomFactory.generateBlocks(model, cellArray,
                            new ConstantCellData(LightUtils.DIRECT_SUN), true);
                    if( carved ) {
                        // Carve it
                        GeomUtils.carve(model, 0.25f, carveIncludes);
                    }
                } else {
                    // Only the array is cleared here; anything already attached to the model node
                    // is left as it is.
                    this.cellArray = null;
                }
            }
        }

        /**
         * Sorting in BlueprintContainer goes through this via Ordering.usingToString(), so
         * changing it changes the list order.
         */
        @Override
        public String toString() {
            return bpInfo.getName();
        }

    }

    /**
     * Keeps blueprintModel in step with the set of matching entities and holds it sorted by
     * comparator.
     */
    private class BlueprintContainer extends EntityContainer<Blueprint> {

        // Default to sorting by the bp object's toString()
        private Comparator<? super Blueprint> comparator = Ordering.usingToString();

        public BlueprintContainer( EntityId player, EntityData ed ) {
            super(ed, BlueprintInfo.class, ShapeInfo.class, ObjectName.class);

            // Only blueprints whose BlueprintInfo parent field equals the player's id are
            // included.
            ComponentFilter<BlueprintInfo> filter = Filters.fieldEquals(BlueprintInfo.class, "parent", player);
            setFilter(filter);
        }

        @Override
        protected Blueprint addObject(Entity e) {
            log.info("addObject(" + e + ")");
            Blueprint object = new Blueprint(e);
            // The object is updated before insertion because the comparator needs bpInfo's name.
            updateObject(object, e);

            if( comparator != null ) {
                // binarySearch returns -(insertion point) - 1 when there is no match. For example,
                // -3 means insert at index 2. On a name tie, the new item goes at the matching
                // index.
                int index = Collections.binarySearch(blueprintModel, object, comparator);
                if( index < 0 ) {
                    // Invert it to get the insertion point
                    index = -(index + 1);
                }

                blueprintModel.add(index, object);
            } else {
                blueprintModel.add(object);
            }

            // If we update the model then we lose our selection
            resetSelection();

            return object;
        }

        @Override
        protected void updateObject(Blueprint object, Entity e) {
            object.update();
        }

        @Override
        protected void removeObject(Blueprint object, Entity e) {
            blueprintModel.remove(object);

            // If we update the model then we lose our selection
            resetSelection();
        }
    }

}
