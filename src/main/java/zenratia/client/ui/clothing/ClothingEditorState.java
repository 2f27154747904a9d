/*
 * Runs the clothing design editor: a tiltable, rotatable design area on a platform node in the
 * perspective GUI, plus Lemur panels for view options, the swatch palette, item names and
 * undo/redo. Mouse releases over the design area, text field focus changes, find/replace and file
 * imports all become edits in one EditHistory. Each frame update() polls versioned references,
 * pushing view toggles into the design area and, when the history changes, refreshing the buttons
 * and repainting only the changed cells. editClothing loads a ClothingData and enables the state,
 * and it relies on the text fields that initialize builds. save and back hand the result to
 * ClothingSelectorState and clear the history.
 */
package zenratia.client.ui.clothing;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.MeshUtils;
import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.ui.edit.TextFieldEdit;
import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShape;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.ClothingFileFormat;
import zenratia.net.ClothingData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the editing of clothing.
 */
public class ClothingEditorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingEditorState.class);

    /**
     * Holds the platform and the blurred background; it is attached under the perspective GUI root
     * in onEnable and removed in onDisable.
     */
    private Node rootNode = new Node("clothingRoot");
    private Geometry background;
    private DesignArea designArea;
    private Node platform;
    /**
     * Half the perspective GUI size, set in initialize; it becomes the platform's x and y so the
     * design sits mid-screen.
     */
    private Vector2f center = new Vector2f();
    /**
     * Platform z translation, kept within [0, 1000] by the F_ZOOM handler.
     */
    private float zoom = 0;
    
    private Container viewSettings;
    private Selector<DesignArea.Mode> mode;
    /**
     * These references are polled in update(); each reports a change once, so the design area is
     * updated only when a control actually changes.
     */
    private VersionedReference<DesignArea.Mode> modeRef;
    private Checkbox showLeft;
    private VersionedReference<Boolean> leftRef;
    private Checkbox showRight;
    private VersionedReference<Boolean> rightRef;
    
    private Container swatchSettings;
    private SearchReplaceDialog searchReplace;
    private FabricTypeSelector typeSelector;
    private VersionedReference<FabricType> typeRef;
    private SwatchShapeSelector shapeSelector;
    private VersionedReference<SwatchShape> shapeRef;
    
    private Container objectSettings;    
    private TextField clothingName;
    private TextField itemName;    
    private Label editCount;
    private Container editButtons;
    
    private CursorHandler cursorHandler = new CursorHandler();
    private InputHandler inputHandler = new InputHandler();
    
    /**
     * Radians about the vertical axis, kept wrapped into [0, 2π) by the F_PAN handler.
     */
    private float yaw = FastMath.QUARTER_PI; // 45 degrees 
    /**
     * Radians of tilt, clamped to [-π/2, π/2] by the F_CRANE handler so the design cannot flip
     * over.
     */
    private float pitch = 0.39f; // slightly angled down
    private float yOffsetMin = 0;
    private float yOffsetMax = 100;
    
    private EditHistory history = new EditHistory(50);
    /**
     * When the history's version moves, update() refreshes the undo/redo buttons and repaints the
     * changed cells.
     */
    private VersionedReference<EditHistory> historyRef = history.createReference();  
    private ActionButton undo;
    private ActionButton redo;    
    
    /**
     * The 32 here matches the cellSize that CursorHandler uses to turn texture coordinates into
     * cell positions.
     */
    private ClothingBuilder builder = new ClothingBuilder(32, 32, 32);
    private ClothingPainter painter = new ClothingPainter();
    
    /**
     * Fabric that every repaint uses as the base under the swatches; it is initialized with the
     * asset manager in initialize before the first repaint.
     */
    private FabricType clearBase = new FabricType("clear", "clear")
            .diffuse(new FabricTexture("dummies/female/dummy-base.png"))
            .specular(new FabricTexture(new ColorRGBA(0.019607844F, 0.019607844F, 0.019607844F, 1/255f)));

    /**
     * The item being edited; save writes the names and cells back into this object.
     */
    private ClothingData clothing;    
    private HelpPopup help;
 
    public ClothingEditorState() {
        this(false);
    }    
 
    public ClothingEditorState( boolean enabled ) {
        setEnabled(enabled);
    }
    
    public void editClothing( ClothingData clothing ) {
        // Loading the same item again skips the reset, so its pending edits and undo history
        // survive and only the state is re-enabled.
        if( !Objects.equals(this.clothing, clothing) ) {
            // The object is different so reset the history
            // With no cell array the editor is not enabled and keeps the previous builder
            // contents and clothing.
            if( clothing.array == null ) {
                log.error("Clothing array is null:" + clothing);
                getState(GuiState.class).showError("Invalid Clothing", "Clothing data is missing.");
                return;
            }
            this.clothing = clothing;
            // The old item's history is emptied and the buttons reset before the new cells go into
            // the builder, so undo cannot reach back into a different item.
            history.clear();
            history.invalidate();        
            builder.clear();
            resetHistoryButtons();
            builder.setCells(clothing.array);
            clothingName.setText(clothing.name);
            itemName.setText(clothing.objectName);
        }
        setEnabled(true);
    }
    
    protected void save() {
        // Save the clothing edits and notify the clothing state            
        clothing.name = clothingName.getText();
        clothing.objectName = itemName.getText();
        clothing.array = builder.getCells().clone();        
        getState(ClothingSelectorState.class).saveEdit(clothing, true);
        // Clearing the history drops the edit count to zero, so a later back() leaves without
        // asking.
        history.clear();
        resetHistoryButtons();
    }
    
    /**
     * Invoked by name through CallMethodAction from the 'Back to Selection' button; renaming it
     * breaks that button, and the same holds for save, doBack, undo, redo and searchReplace.
     */
    protected void back() {
        if( history.getEditCount() > 0 ) {
            // Ask what to do with pending edits
            getState(OptionPanelState.class).show("Abandon Changes?", 
                                                                      "Really lose changes?  Or Save?",
                                                                      new CallMethodAction("Save Changes", this, "save"),
                                                                      new CallMethodAction("Discard Changes", this, "doBack"),
                                                                      new EmptyAction("Cancel"));                                                                      
        } else {
            doBack();
        }           
    }
    
    protected void doBack() {
        // Just tell the clothing selector to cancel.  Might as well
        // reset the edit list so we have no pending state.        
        getState(ClothingSelectorState.class).cancelEdit();
        history.clear();        
        resetHistoryButtons();
    } 
    
    /**
     * Keeps the buttons and the edit-count label in step with the history; it is called after
     * every reset and from update() whenever the history changes.
     */
    protected void resetHistoryButtons() {
        undo.setEnabled(history.canUndo());
        redo.setEnabled(history.canRedo());    
        editCount.setText("Total Edits:" + history.getEditCount());
    }
    
    /**
     * Returns whether the history performed an undo; the repaint it causes happens in update()
     * through historyRef, not here.
     */
    public boolean undo() {
        log.info("undo()");
        if( history.undo() ) {
            // There was a successful undo
            return true;
        }
        return false;
    }
    
    public boolean redo() {
        log.info("redo()");
        if( history.redo() ) {
            // There was a successful redo
            return true;
        }
        return false;
    }
    
    public void searchReplace() {
        log.info("searchReplace()");
        // The dialog is centered and shown modally over a half-transparent black backdrop, so the
        // editor cannot be used until it closes.
        GuiGlobals.getInstance().getPopupState().centerInGui(searchReplace);
        GuiGlobals.getInstance().getPopupState().showModalPopup(searchReplace, new ColorRGBA(0, 0, 0, 0.5f));        
    } 
    
    /**
     * Text field edits arrive here from TextFieldListener and go straight into the shared history.
     */
    protected void addEdit( Edit edit, boolean invalidateCells ) {
        // Hand off to the edit history and it will let us know if
        // the change fires...
        history.addEdit(edit);
    }
    
    protected void updateRotation() {
        // rot becomes pitch times yaw, so a point is first turned about the vertical axis and then
        // tilted; the reverse order would tilt about an axis that spins with the design.
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);
        // zoom moves the platform along z toward the viewer, while center keeps it in the middle
        // of the screen.
        platform.setLocalTranslation(center.x, center.y, zoom);
    } 

    @Override
    protected void initialize( Application app ) {
    
        // Starting with a base set of model for now
        clearBase.initialize(app.getAssetManager());
        painter.repaint(builder.getCells(), clearBase);

        // For example, a 1280×720 GUI gives a center of (640, 360).
        center.set(getState(PerspectiveGuiState.class, true).getGuiSize()).multLocal(0.5f);
 
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Default key bindings are registered before the listeners below, which receive these
        // function ids.
        ClothingFunctions.initializeDefaultMappings(inputMapper);

        // Analog functions drive continuous rotation and zoom in valueActive; the state functions
        // are one-shot actions that valueChanged handles on release.
        inputMapper.addAnalogListener(inputHandler, ClothingFunctions.F_PAN, 
                                                    ClothingFunctions.F_CRANE,
                                                    ClothingFunctions.F_ZOOM);
        inputMapper.addStateListener(inputHandler, ClothingFunctions.F_UNDO,
                                                   ClothingFunctions.F_REDO,                   
                                                   ClothingFunctions.F_CHOOSE,
                                                   ClothingFunctions.F_EXPORT,
                                                   ClothingFunctions.F_IMPORT);

        designArea = new DesignArea(app.getAssetManager(), painter);
        designArea.center();
        log.info("designArea.bound():" + designArea.getWorldBound());
        log.info("designArea.center():" + designArea.getLocalTranslation());
 
        platform = new Node("clothingPlatform");
        rootNode.attachChild(platform);
        platform.attachChild(designArea);
        platform.setLocalScale(1.0f);
 
        // Clicks and motion over the design area's geometry go to CursorHandler, which tracks the
        // cell under the cursor.
        CursorEventControl.addListenersToSpatial(designArea, cursorHandler);

        updateRotation();
        
        viewSettings = new Container(new ElementId("window"));
        viewSettings.addChild(new Label("View Settings:", viewSettings.getElementId().child("window.title")));

        mode = viewSettings.addChild(new Selector<>(new VersionedList<>(Arrays.asList(DesignArea.Mode.values()))));
        showLeft = viewSettings.addChild(new Checkbox("Show left"));
        showLeft.setChecked(designArea.getShowLeft());
        showRight = viewSettings.addChild(new Checkbox("Show right"));
        showRight.setChecked(designArea.getShowRight());
 
        // The initial selections are set before the references are created, so update() does not
        // treat them as user changes.
        mode.setSelectedItem(designArea.getMode());

        modeRef = mode.createSelectedItemReference();
        leftRef = showLeft.getModel().createReference();
        rightRef = showRight.getModel().createReference();
        
        swatchSettings = new Container(new ElementId("window"));
        swatchSettings.addChild(new Label("Swatch Palette:", viewSettings.getElementId().child("window.title")));
        
        typeSelector = swatchSettings.addChild(new FabricTypeSelector());
        typeRef = typeSelector.createSelectedTypeRef();
        // The shape selector gets its own reference to the selected fabric type so it can follow
        // the type selection.
        shapeSelector = swatchSettings.addChild(new SwatchShapeSelector(typeSelector.createSelectedTypeRef()));
        shapeRef = shapeSelector.createSelectedTypeRef();
        swatchSettings.addChild(new ActionButton(new CallMethodAction("Find/replace", this, "searchReplace")));
        
        objectSettings = new Container(new ElementId("window"));
        objectSettings.addChild(new Label("Object Settings:", viewSettings.getElementId().child("window.title")));
        
        // Rows grow along Y and columns along X; each label starts a row and its text field is
        // placed in column 1 of that row.
        Container properties = objectSettings.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                                         FillMode.Last, 
                                                                                         FillMode.Last)));
        properties.addChild(new Label("Clothing:"));
        clothingName = properties.addChild(new TextField("Unnamed"), 1);
        // The focus listeners turn name changes into undoable edits when the field loses focus.
        clothingName.getControl(GuiControl.class).addFocusChangeListener(new TextFieldListener("Clothing", clothingName));
        properties.addChild(new Label("Item Name:"));
        itemName = properties.addChild(new TextField("Item"), 1);
        itemName.getControl(GuiControl.class).addFocusChangeListener(new TextFieldListener("Item Name", itemName));                                                  
        objectSettings.addChild(new Label("Edit History:"));
        editCount = objectSettings.addChild(new Label("Total Edits:0"));
        undo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "undo")));
        redo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "redo")));
                        
        editButtons = new Container(new ElementId("popup"));
        editButtons.addChild(new ActionButton(new CallMethodAction("Save Clothing", this, "save")));
        editButtons.addChild(new ActionButton(new CallMethodAction("Back to Selection", this, "back")));
        
        // The dialog shares the builder and history, so its replacements can be undone and are
        // repainted through update().
        searchReplace = new SearchReplaceDialog(builder, history);        
        
        // Build the background object
        Texture blur = app.getAssetManager().loadTexture("Interface/radial-blur128.png");
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        Quad big = new Quad(backgroundWidth, backgroundHeight);
        Geometry geom = new Geometry("background", big);
        Material mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
        
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        background = geom;
        rootNode.attachChild(background);
        Vector2f offset = getState(PerspectiveGuiState.class).getGuiSize().mult(0.5f);
        // The quad grows from its lower-left corner, so subtracting half its size centers it; with
        // a 1280×720 GUI it lands at (-860, -640), 500 units behind the design.
        background.setLocalTranslation(offset.x - backgroundWidth/2, offset.y - backgroundHeight/2, -500);
 
        help = new HelpPopup(null, v -> {
            Vector2f size = getState(GuiState.class).getGuiSize();
            // The popup sits 50 units from the left at 60% of the GUI height, for example y = 432
            // on a 720-high GUI.
            return new Vector3f(50, size.y * 0.6f, 100);
        }, "Clothing Editing" );
 
        help.setText( "The 'w','a','s', and 'd' keys rotate the design area.", 
                      "The right mouse button places a swatch where", 
                      "the flashing marker indicates.", 
                      "The left mouse button removes the swatch under", 
                      "that location.", 
                      "", 
                      "The swatch type can be changed in the 'Fabric", 
                      "Palette' in the upper right or by pressing 'c'", 
                      "over a switch in the design area.", 
                      "", 
                      "Edit clothing design properties in the 'Item", 
                      "Settings' panel.  'Clothing' is the name for", 
                      "this design.  'Item Name' is the name of", 
                      "the clothing as it appears in the world.", 
                      "", 
                      "Ctrl-Z will undo the last edit and Ctrl-Y will", 
                      "redo the last edit or the 'Undo' and 'Redo'", 
                      "buttons do the same thing." );
    }

    @Override
    protected void cleanup( Application app ) {
        // Removes the same listeners and function ids that initialize added, so no input reaches a
        // cleaned-up state.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();        
        inputMapper.removeAnalogListener(inputHandler, ClothingFunctions.F_PAN, 
                                                       ClothingFunctions.F_CRANE,
                                                       ClothingFunctions.F_ZOOM);
        inputMapper.removeStateListener(inputHandler, ClothingFunctions.F_UNDO,
                                                      ClothingFunctions.F_REDO,                   
                                                      ClothingFunctions.F_CHOOSE,
                                                      ClothingFunctions.F_EXPORT,
                                                      ClothingFunctions.F_IMPORT);
      
    }
    
    @Override
    protected void onEnable() {

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // The clothing key bindings fire only while this group is active; onDisable deactivates it
        // again.
        inputMapper.activateGroup(ClothingFunctions.GROUP_CLOTHING);
        
        Vector2f size = getState(PerspectiveGuiState.class, true).getGuiSize();
        
        // Panels are right-aligned at 95% of the GUI width and stacked down from 95% of its height
        // with 20-unit gaps, each at least 300 wide.
        float minWidth = 300;
        Vector3f pref = swatchSettings.getPreferredSize();
        pref.x = Math.max(pref.x, minWidth);
        swatchSettings.setPreferredSize(pref);        
        float x = size.x;
        float y = size.y * 0.95f;
        // Lemur panels hang down from their translation, so y is the top edge; with a 1280×720 GUI
        // and a 300×400 palette it goes to (916, 684) and y then drops to 264.
        swatchSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        // x tracks the left-most right-aligned panel edge, so viewSettings can be placed just to
        // its left below.
        x = Math.min(x, size.x * 0.95f - pref.x);
        y -= (pref.y + 20);        
        getState(GuiState.class, true).getGuiRoot().attachChild(swatchSettings); 
                
        pref = objectSettings.getPreferredSize();
        pref.x = Math.max(pref.x, minWidth);
        objectSettings.setPreferredSize(pref);
        x = Math.min(x, size.x * 0.95f - pref.x);
        objectSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(objectSettings);
        
        y -= (pref.y + 20);        
        // The buttons use objectSettings' width, so their left edge lines up with that panel.
        editButtons.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(editButtons);
                
        resetHistoryButtons();        
 
        // The 3D design and background are shown only while the state is enabled.
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);

        y = size.y * 0.95f;
        pref = viewSettings.getPreferredSize();
        // viewSettings goes back to the top, 10 units left of the right-hand column.
        viewSettings.setLocalTranslation(x - pref.x - 10, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(viewSettings);                                                         
        
        // Attach the help only if we still have the GameSessionState.
        if( getState(GameSessionState.class) != null ) {
            help.attach();
        }
    }
    
    @Override
    public void update( float tpf ) {
        // Each reference's update() returns true once per change, so these setters run only when a
        // control changes.
        if( modeRef.update() ) {
            designArea.setMode(mode.getSelectedItem());
        }
        if( leftRef.update() ) {
            designArea.setShowLeft(leftRef.get());
        }
        if( rightRef.update() ) {
            designArea.setShowRight(rightRef.get());
        }
 
        if( historyRef.update() ) {
            resetHistoryButtons();
            // Only the cells the builder reports as changed are repainted, rather than the whole
            // design as in initialize.
            painter.repaint(builder.getCells(), clearBase, builder.drainChangedCells());
        }
    }        

    @Override
    protected void onDisable() {
        help.detach();
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(ClothingFunctions.GROUP_CLOTHING);        
        rootNode.removeFromParent();
        viewSettings.removeFromParent();        
        swatchSettings.removeFromParent();
        objectSettings.removeFromParent();
        editButtons.removeFromParent();
    }
 
    /**
     * Copies the fabric and shape of the top swatch under the cursor into the palette selectors,
     * as an eyedropper.
     */
    protected void chooseType() {
        Vec3i cell = cursorHandler.cell;
        log.info("Choose type:" + cell);
        // cell is null when the cursor is off the design area or over the excluded hand cells.
        if( cell == null ) {
            return;
        }
        int value = builder.getTopValue(cell.x, cell.y);
        log.info("  chosen:" + value);
        // A value of 0 means no swatch there, so nothing is picked.
        if( value == 0 ) {
            return;
        }
        // The cell value packs a fabric index and a shape index; FabricUtils splits them back
        // apart.
        int fabric = FabricUtils.toFabric(value);
        int shape = FabricUtils.toShape(value);
        log.info("fabric:" + fabric + "  shape:" + shape);
        typeSelector.setSelectedType(fabric);
        shapeSelector.setSelectedShapeIndex(shape);
    }
    
    protected void exportCurrent() {
        // The file name joins both text fields, for example "Shirt" and "Tunic" give
        // clothing/Shirt-Tunic.clothing relative to the working directory.
        String name = clothingName.getText() + "-" + itemName.getText() + ".clothing";
        log.info("Export current:" + name);        
        try {
            File target = new File("clothing", name);
            if( !target.getParentFile().exists() ) {
                target.getParentFile().mkdirs();
            }        
    
            // The format is built from the current fabric and shape indexes, the same ones the
            // import path uses.
            ClothingFileFormat format = new ClothingFileFormat(FabricTypeIndex.getTypes(), SwatchShapeIndex.getShapes());
            format.writeCells(target, builder.getCells());
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);            
        }
    }
 
    protected void selectImport() {
        // The dialog lists the "clothing" directory used by export and calls importFile with the
        // chosen file.
        ClothingFileSelectorDialog dialog = new ClothingFileSelectorDialog(new File("clothing"), file -> importFile(file));
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    } 
      
    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        try {
            ClothingFileFormat format = new ClothingFileFormat(FabricTypeIndex.getTypes(), SwatchShapeIndex.getShapes());
            CellArray cells = format.readCells(f);
            // The imported cells are applied through the history as an edit named after the file,
            // so an import can be undone like any other change.
            history.accept(new AddCellsEdit(builder, f.getName(), cells));
        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    }
 
    /**
     * Tracks the cell under the cursor as it moves and turns button releases over the design area
     * into swatch edits; chooseType reads the same cell.
     */
    private class CursorHandler extends DefaultCursorListener {

        private CollisionResult lastResult;
        private Vec3i cell;
 
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Only releases act, so one click yields one edit.
            if( event.isPressed() ) {
                return;
            }
            if( cell == null ) {
                log.info("end cap");
                // Probably just capping the edges of the cube design 
                // area.  Either way, we can't do anything with it.
                return;
            }
            log.info("cursorButtonEvent(" + event + ")");
            // Button index 1 (right mouse, per the help text) places the selected swatch, and
            // index 0 (left mouse) removes one.
            if( event.getButtonIndex() == 1 ) {
                // Place a new swatch
                int shapeId = shapeSelector.getSelectedShapeIndex();
                int typeId = typeSelector.getSelectedType();
                log.info("shapeId:" + shapeId + " typeId:" + typeId);
                // For example, if the cell already holds the packed value of the current shape and
                // fabric, no edit is added and the history is not padded with no-ops.
                int value = FabricUtils.toCell(shapeId, typeId);
                if( builder.getTopValue(cell.x, cell.y) == value ) {
                    log.info("No change");
                    // Values are the same so no need to do anything
                    return; 
                }
                history.accept(new SwatchEdit(builder, cell, value));        
            } else if( event.getButtonIndex() == 0 ) {
                // Remove a swatch 
                if( builder.getTopValue(cell.x, cell.y) == 0 ) {
                    log.info("No change");
                    return;
                }
                // The cell-only SwatchEdit is the removal form; the three-argument form above is
                // the placement form.
                history.accept(new SwatchEdit(builder, cell));
            }            
        }
 
        @Override
        public void cursorEntered(CursorMotionEvent event, Spatial target, Spatial capture) {
        }
    
        @Override
        public void cursorExited(CursorMotionEvent event, Spatial target, Spatial capture) {
        }
 
        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // Motion with no collision clears the cell, so a later click or 'choose' does nothing.
            lastResult = event.getCollision();
            if( lastResult == null ) {
                cell = null;
                return;
            }
            // Get the texture coords to more rigorously identify which
            // cell we're over.
            int ti = lastResult.getTriangleIndex();
            Mesh mesh = lastResult.getGeometry().getMesh();
            // The contact point is moved into the geometry's local space, then its barycentric
            // coordinates in the hit triangle give an interpolated texture coordinate.
            Vector3f cp = lastResult.getGeometry().worldToLocal(lastResult.getContactPoint(), null); 
            Vector2f bary = MeshUtils.getBarycentricCoord(mesh, ti, cp);
            Vector2f uv = MeshUtils.getTextureCoordinate(mesh, ti, bary);
 
            int cellSize = 32;
            // The texture coordinate is scaled to the 32-cell grid and floored; for example, uv
            // (0.3, 0.7) gives cell (9, 22).
            int x = (int)Math.floor(cellSize * uv.x);
            int y = (int)Math.floor(cellSize * uv.y);
            
            // Check for the 'hand' cells and unset the cell if so
            if( x >= 14 && x <= 17
                && y >= 3 && y <= 5 ) {
                cell = null;
                return;
            }
            cell = new Vec3i(x, y, 0);            
        }
    }
 
    /**
     * Turns mapped input into camera motion and one-shot editor actions.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {
    
        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
        
            // Actions run on any state other than Positive, so they fire once when the key is
            // released, not while it is held.
            boolean pressed = value == InputState.Positive;
            if( !pressed ) {
                if( func == ClothingFunctions.F_CHOOSE ) {
                    chooseType();
                } else if( func == ClothingFunctions.F_EXPORT ) {
                    exportCurrent(); 
                } else if( func == ClothingFunctions.F_IMPORT ) {
                    selectImport(); 
                } else if( func == ClothingFunctions.F_UNDO ) {
                    undo();
                } else if( func == ClothingFunctions.F_REDO ) {
                    redo();                     
                }
                return;
            }            
        }
        
        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {

            if( func == ClothingFunctions.F_PAN ) {
                // Keep the yaw wrapped within [0, 2pi)
                yaw += -value * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation();                
            } else if( func == ClothingFunctions.F_CRANE ) {
                pitch += value * tpf;
                if( pitch < -FastMath.HALF_PI ) {
                    pitch = -FastMath.HALF_PI;
                } else if( pitch > FastMath.HALF_PI ) {
                    pitch = FastMath.HALF_PI;
                }
                updateRotation();
            } else if( func == ClothingFunctions.F_ZOOM ) {
                // The factor of 100 speeds zoom up; value 1 at tpf 0.016 moves 1.6 units per
                // frame, held within [0, 1000].
                zoom += value * tpf * 100;
                if( zoom < 0 ) {
                    zoom = 0;
                } else if( zoom > 1000 ) {
                    zoom = 1000;
                }
                updateRotation();
            } else {
                log.info("unhandled id:" + func);
            }            
        }
    }
    
    /**
     * Records a text field's value when focus arrives and adds an undoable edit holding the new
     * and old text when focus leaves with a different value.
     */
    private class TextFieldListener implements FocusChangeListener {

        private String name;
        private TextField textField;
        private String lastValue;
    
        public TextFieldListener( String name, TextField textField ) {
            this.name = name;
            this.textField = textField;
        }
        
        @Override
        public void focusGained( FocusChangeEvent event ) {
            // This snapshot is the value the edit restores on undo.
            this.lastValue = textField.getText();
        } 
        
        @Override
        public void focusLost( FocusChangeEvent event ) {
            String value = textField.getText();
            // Leaving a field without changing its text adds no edit, so tabbing through fields
            // does not fill the history.
            if( !Objects.equals(value, lastValue) ) {
                log.info(name + " changed:" + value);
                addEdit(new TextFieldEdit(name, textField, value, lastValue), false);
            }
        }       
    }
    
}
