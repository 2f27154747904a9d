/*
 * Runs the blueprint editor screen: a rotating, tilting build platform in the perspective GUI
 * where the user places and removes blocks in a cell grid, plus Lemur panels for block type,
 * names, carving, undo/redo and save. Mouse motion over the build area goes through CursorHandler,
 * which picks an add cell and a remove cell and moves two cursor spatials; a click turns one of
 * them into a CellEdit. Every change goes through addEdit into the EditHistory and sets
 * cellsInvalid, and update rebuilds the block geometry at most once per frame. editBlueprint loads
 * a BlueprintData into objectCells and enables the state; save trims the grid back into that same
 * object and hands it to BlueprintSelectorState.
 */
package zenratia.client.ui.bp;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Line;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.GuiControl;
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
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.BlockColliderIterator;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;

import java.io.File;
import java.util.Objects;
import java.util.function.Predicate;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.edit.CellEdit;
import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.ui.edit.TextFieldEdit;
import zenratia.net.BlueprintData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scene graph and panels are built once in initialize; onEnable and onDisable only attach and
 * detach them, so the grid, history and edit count survive a disable and re-enable.
 */
public class BlueprintEditorState extends BaseAppState  {

    static Logger log = LoggerFactory.getLogger(BlueprintEditorState.class);

    /**
     * Holds the platform and the background quad, and is attached to the perspective GUI root only
     * while the state is enabled.
     */
    private Node rootNode = new Node( "blueprintRoot" );
    private Geometry background;

    private BuildArea buildArea;

    private Node platform;
    /**
     * Half the perspective GUI size, set in initialize; updateRotation places the platform at this
     * x and at this y plus a pitch-dependent lift.
     */
    private Vector2f center = new Vector2f();

    private BlockTypeSelector typeSelector;
    /**
     * Polled in update; a new version means the selected block type changed and the type cursor
     * geometry must be regenerated.
     */
    private VersionedReference<BlockType> typeRef;

    private Container objectSettings;
    private Checkbox isCarved;
    /**
     * Polled in update so that checkbox clicks become undoable IsCarvedEdits instead of direct
     * changes.
     */
    private VersionedReference<Boolean> isCarvedRef;
    private TextField blueprintName;
    private TextField objectName;
    private Label editCount;

    private Container editButtons;

    private CursorHandler cursorHandler = new CursorHandler();
    private InputHandler inputHandler = new InputHandler();

    // Values we use to calculate rotation
    private float yaw = (float)Math.PI * 0.25f;
    /**
     * Pitch is in radians and is clamped to 0..HALF_PI by the crane input; the yaw above starts at
     * a quarter pi, so the platform starts turned 45 degrees. updateRotation maps pitch 0 to a
     * lift of yOffsetMax (100) and HALF_PI to yOffsetMin (0).
     */
    private float pitch = 0.39f;
    private float yOffsetMin = 0;
    private float yOffsetMax = 100;

    private GeometryFactory geomFactory;
    /**
     * One collider per block type, built once in initialize and used by the pick ray so hits
     * follow actual block shapes.
     */
    private Collider[] colliders;
    /**
     * A single cell used only to generate the geometry of the type cursor.
     */
    private CellArray blockTypeCells = new CellArray(1);

    private Node typeCursor = new Node("typeCursor");
    private Node typeHolder;
    private float blink = 0;
    /**
     * blink accumulates frame time and wraps to 0 once it passes blinkTime, giving a 0.30 second
     * flash cycle for the add cursor.
     */
    private float blinkTime = 0.30f;

    // The add and remove cursors are kept as two separate blocks
    // and handled manually.
    private Vec3i lastAdd = null;

    private Spatial removeCursor;
    private Vec3i lastRemove = null;

    /**
     * The editable grid, 20 cells per side; CursorHandler.clamp only allows cells from 0 to
     * maxSize-1 on each axis. cellsInvalid marks blockObject as out of date with these cells.
     */
    private CellArray objectCells = new CellArray(20);
    private boolean cellsInvalid = false;
    private Node blockObject = new Node( "blockObject" );
    private int maxSize = 10;
    private boolean carved = false;
    private float carveScale = 0.25f;
    /**
     * Filter from the game session, passed to GeomUtils.carve for both the object and the type
     * cursor.
     */
    private Predicate<Geometry> carveIncludes;

    private EditHistory history = new EditHistory(50);
    private ActionButton undo;
    private ActionButton redo;
    /**
     * Net edit count since load: addEdit and redo increment it, undo decrements it, and back()
     * asks about losing changes only while it is above zero.
     */
    private int totalEditCount;

    // For debugging only
    private Geometry testArrow1;
    private Geometry testArrow2;

    /**
     * The BlueprintData being edited; save writes names, flags, offset and trimmed array into this
     * same object.
     */
    private BlueprintData blueprint;
    private HelpPopup help;

    public BlueprintEditorState() {
        // Starts disabled; editBlueprint is what enables it.
        this.setEnabled(false);
    }

    /**
     * A full reload happens only when a different blueprint (by equals) is passed; passing the
     * current one just re-enables with its edits and history intact. The reload writes to the text
     * fields and checkbox built in initialize. With a null array it shows an error and returns
     * before enabling, leaving the previous blueprint and grid in place.
     */
    public void editBlueprint( BlueprintData b ) {
        if( !Objects.equals(this.blueprint, b) ) {
            // Reset the cell array
            // Some older objects might have no cells, so we need to figure
            // out a good place to officially log the error.
            if( b.array == null ) {
                log.error("Blueprint array is null:" + b);
                GuiState gui = getState(GuiState.class);
                gui.showError("Invalid Blueprint", "Blueprint data is missing.");
                return;
            }
            this.blueprint = b;

            history.clear();
            totalEditCount = 0;
            objectCells.clear();
            // The stored array is copied in at its saved offset, so a blueprint saved with offset
            // (2,0,3) reappears at the same grid position it had when saved.
            CellUtils.copyData(b.array, 0, 0, 0,
                               objectCells, b.offset.x, b.offset.y, b.offset.z,
                               b.array.getSizeX(), 
                               b.array.getSizeY(), 
                               b.array.getSizeZ());

            // setCarved sets this.carved before ticking the checkbox, so when update sees the
            // checkbox change it finds the value already equal and records no edit for the load.
            this.setCarved(b.carved);

            // Forces a rebuild on the next update even when the carved flag did not change, since
            // the cells were replaced.
            cellsInvalid = true;

            blueprintName.setText(b.name);
            objectName.setText(b.objectName);
        }
        this.setEnabled(true);
    }

    /**
     * Wraps a single cell change in a CellEdit so it can be undone. MaskUtils.getType strips the
     * mask bits so only block types are compared; type 0 means empty, which is what the remove
     * click passes.
     */
    public void setCell( int x, int y, int z, int type ) {
        int val = objectCells.getCell(x, y, z);
        int existing = MaskUtils.getType(val);

        // If the existing cell is the same block type as the
        // target block type then someone switched selected block types
        // so we can ignore it.
        if( type == existing ) {
            // Example: placing stone onto a cell that already holds stone adds nothing to the
            // history or the edit count.
            return;
        }

        addEdit(new CellEdit(objectCells, new Vec3i(x, y, z), type), true);
    }

    /**
     * Single entry point for recording a change: stores it in history, bumps the net count and
     * refreshes the undo/redo buttons and label.
     */
    protected void addEdit( Edit edit, boolean invalidateCells ) {
        history.addEdit(edit);
        totalEditCount++;
        // Text edits pass false because they change no cells; they leave a pending cell change
        // invalid.
        cellsInvalid |= invalidateCells;
        resetHistoryButtons();
    }

    /**
     * Returns true only when the history had something to undo; each success lowers the net count
     * and forces a rebuild, since the undone edit may have changed cells.
     */
    public boolean undo() {
        log.info("undo()");
        if( history.undo() ) {
            totalEditCount--;
            cellsInvalid = true;
            resetHistoryButtons();
            return true;
        }
        return false;
    }

    /**
     * Mirror of undo: a successful redo raises the net count again and forces a rebuild.
     */
    public boolean redo() {
        log.info("redo()");
        if( history.redo() ) {
            totalEditCount++;
            cellsInvalid = true;
            resetHistoryButtons();
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the value is unchanged; otherwise it also syncs the checkbox and marks the
     * cells invalid so blockObject is regenerated with or without carving.
     */
    protected void setCarved( boolean carved ) {
        if( this.carved == carved )
            return;
        this.carved = carved;

        // Make sure the checkbox is right
        this.isCarved.setChecked(carved);

        this.cellsInvalid = true;
    }

    public boolean isCarved() {
        return this.carved;
    }

    /**
     * Copies the names and carved flag from the UI, then stores only the occupied bounds of
     * objectCells along with their offset, so editBlueprint can copy them back to the same place.
     */
    protected void save() {
        blueprint.name = blueprintName.getText();
        blueprint.objectName = objectName.getText();
        blueprint.carved = this.carved;

        // Figure out the bounds of the cell data
        Vec3i[] range = CellUtils.calculateSize(objectCells);
        // range[0] and range[1] are used as the inclusive min and max corners; example: min
        // (2,0,3) and max (5,4,6) give offset (2,0,3) and size (4,5,4), the +1 making the max
        // corner inclusive.
        Vec3i offset = range[0];
        blueprint.offset = offset;

        Vec3i size = range[1].subtract(range[0]);
        size.addLocal(1, 1, 1);

        blueprint.array = new CellArray(size.x, size.y, size.z);

        CellUtils.copyData(objectCells, offset.x, offset.y, offset.z,
                           blueprint.array, 0, 0, 0,
                           size.x, size.y, size.z);

        // Persisting is left to BlueprintSelectorState, which receives the same blueprint object
        // that was just filled in.
        BlueprintSelectorState bss = getState(BlueprintSelectorState.class);
        bss.saveEdit(blueprint, true);
    }

    /**
     * With net edits pending it offers save, discard or cancel. The buttons call save and doBack
     * by name through CallMethodAction, so renaming those methods breaks the dialog; the panel
     * buttons bind undo, redo and back the same way.
     */
    protected void back() {

        if( totalEditCount > 0 ) {
            OptionPanelState ops = getState(OptionPanelState.class);
            ops.show( "Abandon Changes?", "Really lose changes?  Or Save?",
                      new Action[] { new CallMethodAction("Save Changes", this, "save"),
                                     new CallMethodAction("Discard Changes", this, "doBack"),
                                     new EmptyAction("Cancel") } );
        } else {
            doBack();
        }
    }

    /**
     * Leaves the editor through BlueprintSelectorState without writing anything back to the
     * blueprint.
     */
    protected void doBack() {
        BlueprintSelectorState bss = getState(BlueprintSelectorState.class);
        bss.cancelEdit();
    }

    /**
     * Must run after every history change so the buttons match canUndo and canRedo; onEnable also
     * calls it to refresh the panel.
     */
    protected void resetHistoryButtons() {
        undo.setEnabled(history.canUndo());
        redo.setEnabled(history.canRedo());
        editCount.setText("Total Edits:" + totalEditCount);
    }

    /**
     * The flag is cleared first and the whole object is rebuilt. Side masks decide which faces
     * generateBlocks emits, so they are recalculated before it; the constant sun light lights
     * every cell the same.
     */
    protected void validateCells() {
        cellsInvalid = false;

        // For now we recalc all side masks every time there is
        // a change to keep the MBlock code simpler.
        MaskUtils.calculateSideMasks(objectCells);

        geomFactory.generateBlocks(blockObject, objectCells,
                                   new ConstantCellData(LightUtils.DIRECT_SUN), true);
        if( carved ) {
            // Carve it up
            GeomUtils.carve(blockObject, carveScale, carveIncludes);
        }

        // Reapplies the origin offset after regeneration, matching the placement made in
        // initialize.
        blockObject.setLocalTranslation(buildArea.getOriginLocation());
    }

    /**
     * The rotation is the pitch quaternion times the yaw quaternion, so a point is turned by yaw
     * about the vertical axis first and then tilted by pitch.
     */
    protected void updateRotation() {
        // Calculate the correct platform orientation
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);

        // And a rough guess at where the camera might be
        float yOffset = 1 - pitch / (float)(Math.PI * 0.5);
        // Example: the default pitch 0.39 gives 1 - 0.39/1.571 ≈ 0.752, a lift of about 75 units
        // above center.
        yOffset = yOffsetMin + yOffset * (yOffsetMax - yOffsetMin);
        platform.setLocalTranslation(center.x, center.y + yOffset, 0);
    }

    /**
     * Builds everything once. Input listeners are registered here and removed in cleanup, while
     * onEnable and onDisable only switch the mapping group. geomFactory, carveIncludes and
     * typeSelector must exist before resetType runs near the end.
     */
    protected void initialize( final Application app ) {
        colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());

        // Calculate our center point
        center.set(getState(PerspectiveGuiState.class, true).getGuiSize()).multLocal(0.5f);

        // Set up input listening
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        BlueprintFunctions.initializeDefaultMappings(inputMapper);
        inputMapper.addAnalogListener(inputHandler, 
                                      BlueprintFunctions.F_PAN,
                                      BlueprintFunctions.F_CRANE,
                                      BlueprintFunctions.F_ZOOM,
                                      BlueprintFunctions.F_ROTATE_BLOCK);
        inputMapper.addStateListener(inputHandler, 
                                     BlueprintFunctions.F_UNDO,
                                     BlueprintFunctions.F_REDO,
                                     BlueprintFunctions.F_CHOOSE,
                                     BlueprintFunctions.F_IMPORT,
                                     BlueprintFunctions.F_EXPORT);

        GameSessionState session = getState(GameSessionState.class, true);
        geomFactory = session.getModelGeometryFactory();
        carveIncludes = session.getCarveIncludes();

        buildArea = new BuildArea( app.getAssetManager() );

        // Centers the build area in its own space before it goes on the platform, which is then
        // scaled five times.
        this.buildArea.center();

        this.platform = new Node("blueprintPlatform");
        rootNode.attachChild(platform);

        this.platform.attachChild(buildArea);
        this.platform.setLocalScale(5);

        // Cursor events come only from the buildArea subtree, which also holds blockObject and,
        // when shown, the two cursor spatials.
        CursorEventControl.addListenersToSpatial(buildArea, cursorHandler);

        updateRotation(); 

        buildArea.attachChild( blockObject );
        blockObject.setLocalTranslation(buildArea.getOriginLocation());

        this.typeSelector = new BlockTypeSelector();

        // Initialize the type cursor
        this.typeRef = typeSelector.createSelectedTypeRef();

        this.objectSettings = new Container(new ElementId("window"));
        objectSettings.addChild(new Label("Object Settings:"));

        // Add a settings panel
        Container properties = objectSettings.addChild(new Container());
        properties.addChild(new Label("Blueprint:"));
        this.blueprintName = properties.addChild(new TextField("Unnamed"), 1);
        blueprintName.getControl(GuiControl.class)
                     .addFocusChangeListener(new TextFieldListener("Blueprint", blueprintName));
                
        properties.addChild(new Label("Object Name:"));
        this.objectName = properties.addChild(new TextField("Object"), 1);
        objectName.getControl(GuiControl.class)
                  .addFocusChangeListener(new TextFieldListener("Object Name", objectName));
                
        // TODO: other settings?  Building stages, etc..
        this.isCarved = objectSettings.addChild(new Checkbox("Carved Materials"));
        this.isCarvedRef = isCarved.getModel().createReference();

        // Add Edit History
        objectSettings.addChild(new Label("Edit History:"));
        this.editCount = objectSettings.addChild(new Label("Total Edits:0"));
        this.undo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "undo")));
        this.redo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "redo")));

        editButtons = new Container(new ElementId("popup"));
        editButtons.addChild(new ActionButton(new CallMethodAction("Save Blueprint", this, "save")));
        editButtons.addChild(new ActionButton(new CallMethodAction("Back to Selection", this, "back")));


        // Reporting no collisions, and not recursing into children, lets pick rays pass through
        // the type cursor to the build area or blocks behind it.
        typeHolder = new Node("typeHolder") {
            @Override
            public int collideWith( Collidable other, CollisionResults results ) {
                // We need this node to participate in raycasting
                // ...but we don't want it to stop the
                // rays
                return 0;
            }
        };
        typeHolder.attachChild(typeCursor);

        // Produces the type cursor geometry for the initial selection; it needs typeSelector and
        // typeCursor set up above.
        resetType();

        Texture xBlock = app.getAssetManager().loadTexture("Interface/x-block.png");
        // A half extent of 0.51 makes the box slightly larger than a unit cell, so the X faces sit
        // just outside the faces of the block they mark.
        Geometry geom = new Geometry("removeCursor", new Box(0.51f, 0.51f, 0.51f)) {
            @Override
            public int collideWith( Collidable other, CollisionResults results ) {
                // We need this node to participate in raycasting
                // ...but we don't want it to stop the rays
                return 0;
            }
        };
        Material mat = GuiGlobals.getInstance().createMaterial(xBlock, true).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        // Transparent-bucket sorting uses this layer.
        LayerComparator.setLayer(geom, 9);
        this.removeCursor = geom;

        // Generate the background blur
        Texture blur = app.getAssetManager().loadTexture("Interface/radial-blur128.png");
        // A 3000 by 2000 quad, centered below on the GUI center and pushed to z -450 so it sits
        // behind the platform.
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        Quad big = new Quad(backgroundWidth, backgroundHeight);  // black out everything
        geom = new Geometry("background", big);
        mat = GuiGlobals.getInstance().createMaterial( blur, false).getMaterial();
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));

        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        background = geom;

        rootNode.attachChild( background );        

        // Move it to just in front of the clip plane, centered
        Vector2f offset = getState(PerspectiveGuiState.class).getGuiSize().mult(0.5f);
        background.setLocalTranslation(offset.x - backgroundWidth / 2, offset.y - backgroundHeight / 2, -450);

        // Debugging helper
        Line line = new Line( new Vector3f(0, 0,0), new Vector3f(0,0,1) );
        testArrow1 = new Geometry("testArrow1", line);
        mat = GuiGlobals.getInstance().createMaterial(ColorRGBA.Red, false).getMaterial();
        testArrow1.setMaterial(mat);

        line = new Line( new Vector3f(0, 0,0), new Vector3f(0,0,1) );
        testArrow2 = new Geometry("testArrow2", line);
        mat = GuiGlobals.getInstance().createMaterial(ColorRGBA.Green, false).getMaterial();
        testArrow2.setMaterial(mat);

        // The lambda computes the position when asked, 50 units from the left at 60% of the GUI
        // height, so it follows the current GUI size.
        help = new HelpPopup(null, (v) -> {
                GuiState gui = getState(GuiState.class);
                Vector2f size = gui.getGuiSize();
                return new Vector3f(50, size.y * 0.6f, 0);
            },
            "Blueprint Editing") ;
        help.setText( "The 'w','a','s', and 'd' keys rotate the build area.",
                      "The right mouse button places a block where",
                      "the flashing cursor indicates.",
                      "The left mouse button removes the block",
                      "where the 'X' cursor indicates.",
                      "",
                      "The block type can be changed in the 'Block",
                      "Palette' in the upper right or by pressing 'c'",
                      "over a block in the build area.",
                      "",
                      "Edit blueprint properties in the 'Object",
                      "Settings' panel.  'Blueprint' is the name for",
                      "this blueprint.  'Object Name' is the name of",
                      "the object as it appears in the world.",
                      "",
                      "Ctrl-Z will undo the last edit and Ctrl-Y will",
                      "redo the last edit or the 'Undo' and 'Redo'",
                      "buttons do the same thing." );
    }

    /**
     * Mirrors the registration in initialize; the function lists here must match those there or
     * listeners stay attached.
     */
    @Override
    protected void cleanup( Application app ) {
        // Clean up value listening
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeAnalogListener(inputHandler, 
                                      BlueprintFunctions.F_PAN,
                                      BlueprintFunctions.F_CRANE,
                                      BlueprintFunctions.F_ZOOM,
                                      BlueprintFunctions.F_ROTATE_BLOCK);
        inputMapper.removeStateListener(inputHandler, 
                                     BlueprintFunctions.F_UNDO,
                                     BlueprintFunctions.F_REDO,
                                     BlueprintFunctions.F_CHOOSE,
                                     BlueprintFunctions.F_IMPORT,
                                     BlueprintFunctions.F_EXPORT);
    }

    /**
     * In Lemur GUI space y grows upward and panels hang down from their translation, so each panel
     * below the first is placed by subtracting heights. Example: a 1000-unit GUI and a 200-unit
     * selector put the settings panel's top at 900 - 400 = 500.
     */
    @Override
    protected void onEnable() {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup(BlueprintFunctions.GROUP_BLUEPRINT);

        // Position the typeSelector in the top right corner
        Vector3f pref = typeSelector.getPreferredSize();
        Vector2f size = getState(PerspectiveGuiState.class, true).getGuiSize();
        typeSelector.setLocalTranslation(size.x * 0.95f - pref.x, size.y * 0.9f, 0);

        // Re-parent it to the GUI in case it comes back.
        getState(GuiState.class, true).getGuiRoot().attachChild(typeSelector);

        // Now position the object properties
        float y = size.y * 0.9f - pref.y * 2;

        pref = objectSettings.getPreferredSize();
        // The settings panel is at least 250 wide, and the edit buttons share its left edge.
        pref.x = Math.max(pref.x, 250);
        objectSettings.setPreferredSize(pref);    
        objectSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(objectSettings);

        // Position the edit buttons a little lower
        y -= pref.y + 20;
        editButtons.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(editButtons);

        resetHistoryButtons();

        // Add our edit space
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);
        help.attach();
    }

    /**
     * The order matters: the type cursor is refreshed first, a checkbox change is turned into an
     * edit, and only then are cells rebuilt, so several edits in one frame cost a single rebuild.
     */
    @Override
    public void update( float tpf ) {
        if( typeRef.update() ) {
            // The type has changed so the type cursor needs to
            // change
            resetType();
        }

        if( isCarvedRef.update() ) {
            // The user has checked/unchecked the carved materials for
            // this object.
            if( isCarvedRef.get() != this.carved ) {
                // Only a checkbox value that differs from carved becomes an edit; the programmatic
                // sync in setCarved is filtered out here.
                addEdit(new IsCarvedEdit(this, isCarvedRef.get()), true);
            }
        }

        if( cellsInvalid ) {
            validateCells();
        }

        // Update the visibility of the type cursor
        blink += tpf;
        if( blink > blinkTime ) {
            blink = 0;
        }
        setCursorVisibility(blink / blinkTime);
    }

    @Override
    protected void onDisable() {
        help.detach();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(BlueprintFunctions.GROUP_BLUEPRINT);

        rootNode.removeFromParent();
        typeSelector.removeFromParent();
        objectSettings.removeFromParent();
        editButtons.removeFromParent();
    }    

    /**
     * Fractions up to 0.6 show the cursor, and the scale grows from 0 to 1 over the first 0.05
     * (0.025 gives scale 0.5); above 0.6 it is culled. With a 0.30 second cycle it is shown for
     * about 0.18 seconds of each cycle.
     */
    protected void setCursorVisibility( float amount ) {

        if( amount <= 0.6f ) {
            // Then it's visible
            this.typeHolder.setLocalScale(Math.min(1, amount / 0.05f));
            this.typeHolder.setCullHint(Spatial.CullHint.Inherit);
            return;
        }

        this.typeHolder.setCullHint(Spatial.CullHint.Always);
    }

    /**
     * The equality check avoids reattaching the holder on every mouse move; null detaches it. The
     * 0.5 offset gives the cell center, which matches the -0.5 shift on typeCursor.
     */
    protected void setAdd( Vec3i cell ) {
        // Make sure we're not already set
        if( Objects.equals(lastAdd, cell) ) {
            return;
        }

        lastAdd = cell;
        if( lastAdd != null ) {
            Vector3f loc = buildArea.getCellLocation(cell, new Vector3f(0.5f, 0.5f, 0.5f));
            typeHolder.setLocalTranslation(loc);  
            buildArea.attachChild(typeHolder);      
        } else {
            typeHolder.removeFromParent();            
        }
    }

    /**
     * Works like setAdd, but for the X box over the block that a left click would clear.
     */
    protected void setRemove( Vec3i cell ) {
        // Make sure we're not already set
        if( Objects.equals(lastRemove, cell) ) {
            return;
        }

        lastRemove = cell;
        if( lastRemove != null ) {
            Vector3f loc = buildArea.getCellLocation(cell, new Vector3f(0.5f, 0.5f, 0.5f));
            removeCursor.setLocalTranslation(loc);  
            buildArea.attachChild(removeCursor);      
        } else {
            removeCursor.removeFromParent();            
        }
    }

    /**
     * Updates both cursors together; CursorHandler calls this after every move and on exit.
     */
    protected void setSelectedCell( Vec3i add, Vec3i remove ) {
        setAdd(add);
        setRemove(remove);
    }

    /**
     * Rebuilds the one-cell type cursor from the current selection, carved like the object when
     * carving is on.
     */
    protected void resetType() {
        int type = this.typeSelector.getSelectedType();

        // Add all of the side masks because the block geom generator
        // will use them to control whether sides are even generated.
        // Otherwise, the typeCursor will not be visible on a transparent
        // surface below the translucency threshold... but we still want
        // a visible cursor so let's modify it here.
        // Ex: tall grass... the typeCursor would show up otherwise.
        int val = MaskUtils.setSideMask(type, 63);

        // Just need a single cell
        blockTypeCells.setCell(0, 0, 0, val);
        this.geomFactory.generateBlocks(typeCursor, blockTypeCells,
                                   new ConstantCellData(LightUtils.DIRECT_SUN), true);
        if( carved ) {
            // Carve it up
            GeomUtils.carve(typeCursor, carveScale, carveIncludes);
        }

        // The generated block spans 0..1, so this shift centers it on typeHolder's origin, which
        // setAdd puts at a cell center.
        typeCursor.setLocalTranslation(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Picks up the type of the block under the X cursor; with no remove cell nothing changes.
     */
    protected void chooseType() {
        log.info("Choose type");
        
        // If there is a remove cell then let's take the block type
        // from that cell.
        if( lastRemove != null ) {
            int value = objectCells.getCell(lastRemove.x, lastRemove.y, lastRemove.z);
            int type = MaskUtils.getType(value);
            typeSelector.setSelectedType(type);
        }
    }

    /**
     * The name joins both fields, so blueprint "House" with object "Door" becomes
     * blueprints/House-Door.blocks relative to the working directory. The full grid is written,
     * not the trimmed bounds; errors are only logged.
     */
    protected void exportCurrent() {
        String name = blueprintName.getText() + "-" + objectName.getText() + ".blocks";
        log.info("Export current:" + name);
        try {
            File target = new File("blueprints", name);
            if( !target.getParentFile().exists() ) {
                target.getParentFile().mkdirs();
            }
            BlocksFileFormat.writeBlocks(new BlockObject(objectCells, new CellArray(20)), target);
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);
        }
    }

    /**
     * The modal dialog lists the blueprints directory and calls importFile with the chosen file.
     */
    protected void selectImport() {
        BlueprintFileSelectorDialog dialog = new BlueprintFileSelectorDialog(new File("blueprints"), 
                                                                (file) -> { importFile(file); } );
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    }

    /**
     * The loaded cells go through an AddCellsEdit, so an import can be undone; any read error is
     * logged and nothing is added.
     */
    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        try {
            BlockObject blocks = BlocksFileFormat.readBlocks(f, true);

            // Find the bounds of the loaded cells
            Vec3i[] range = CellUtils.calculateSize(blocks.cells);
            int xs = range[1].x - range[0].x + 1;
            int ys = range[1].y - range[0].y + 1;
            int zs = range[1].z - range[0].z + 1;

            // We'll center it horizontally and put it on the floor
            int x = 5 - xs / 2;
            int y = 0;
            int z = 5 - zs / 2;

            CellArray cells = new CellArray(10);
            CellUtils.copyData(blocks.cells, range[0].x, range[0].y, range[0].z,
                               cells, x, y, z, 
                               xs, ys, zs);

            addEdit(new AddCellsEdit(objectCells, f.getName(), cells), true);

        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    }

    /**
     * Works out the add and remove cells on every mouse move and applies one of them when a button
     * is released.
     */
    private class CursorHandler extends DefaultCursorListener {
        private CollisionResult lastResult;
        private Vec3i add;
        private Vec3i remove;

        public CursorHandler() {
        }
        
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Presses are ignored; edits happen on release.
            if( event.isPressed() ) {
                return;
            }

            // Button 1 places the selected type in the add cell and button 0 sets the remove cell
            // to type 0; a click with no valid cell does nothing.
            if( event.getButtonIndex() == 1 ) {
                if( add == null ) {
                    return;
                }
                setCell(add.x, add.y, add.z, typeSelector.getSelectedType());
            } else if( event.getButtonIndex() == 0 ) {
                if( remove == null ) {
                    return;
                }
                setCell(remove.x, remove.y, remove.z, 0);
            }
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }

        /**
         * Leaving the build area clears both cells and hides both cursors.
         */
        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
            add = null;
            remove = null;
            setSelectedCell(add, remove);
        }  
        
        /**
         * A cell is kept only if every axis is in 0..maxSize-1; with maxSize 10, (10,0,0) and
         * (-1,2,2) both become null.
         */
        protected Vec3i clamp( Vec3i cell ) {
            if( cell == null )
                return null;

            if( cell.x < 0 || cell.y < 0 || cell.z < 0 ) 
                return null;

            if( cell.x >= maxSize || cell.y >= maxSize || cell.z >= maxSize ) 
                return null;

            return cell;
        }

        protected boolean isInside( Vec3d v, double min, double max ) {
            if( v.x < min || v.x > max ) return false;
            if( v.y < min || v.y > max ) return false;
            if( v.z < min || v.z > max ) return false;
            return true;
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            this.lastResult = event.getCollision();
            if(lastResult == null)
                return;

            if( buildArea.isBuildArea( lastResult.getGeometry() ) ) {

                // Stepping half a unit along the normal lands inside the empty cell next to the
                // surface: contact (3.2, 0.0, 4.7) with normal (0,1,0) becomes (3.2, 0.5, 4.7),
                // which floors to (3,0,4).
                Vec3d cp = new Vec3d( buildArea.toCell( lastResult.getContactPoint() ) );
                
                Vec3d cn = new Vec3d( buildArea.toNormal( lastResult.getContactNormal() ) );
                cn.normalizeLocal();

                this.add = cp.add( cn.mult( 0.5 ) ).floor();                                    
                this.remove = null;
            } else {
                this.add = null;
                this.remove = null;
            }

            // Do another pick with a ray from the camera through the
            // contact point into the cell view.
            Vector3f cp = buildArea.toCell( lastResult.getContactPoint() );

            Vector3f camLoc = getState(PerspectiveGuiState.class, true).getGuiCamera().getLocation();
            camLoc = buildArea.toCell(camLoc);

            Vec3d dir = new Vec3d( cp ).subtractLocal(new Vec3d(camLoc));
            dir.normalizeLocal();
            Rayd ray = new Rayd( new Vec3d(camLoc), dir );
            if( log.isDebugEnabled() ) {
                log.debug("pick:" + ray);
            }
 
            BlockIterator worldIterator = new BlockIterator(objectCells, ray, 30);            
            // The ray is walked for up to 30 through the grid, and only blocks whose collider the
            // ray hits count.
            BlockColliderIterator iterator = new BlockColliderIterator(worldIterator, colliders);
            if( iterator.hasNext() ) {
                BlockIterator.Intersection i = iterator.next();
                if( log.isDebugEnabled() ) {
                    log.debug("    :" + i);
                }
                remove = i.getBlock();
                // The hit block becomes the remove cell and its neighbor across the hit face the
                // add cell; block (2,0,2) hit on the +x face gives add (3,0,2).
                add = remove.toVec3d().addLocal(i.getNormal()).floor(); 
            }

            // After clamping, remove is dropped if its cell is empty and add is dropped if its
            // cell is occupied, so each cursor shows only where its action can apply.
            this.add = clamp(add);
            this.remove = clamp(remove);
            if( remove != null ) {
                int value = objectCells.getCell(remove.x, remove.y, remove.z);
                if( MaskUtils.getType(value) == 0 ) {
                    remove = null;
                }
            }
            if( this.add != null ) {

                int value = objectCells.getCell(add.x, add.y, add.z);
                if( MaskUtils.getType(value) != 0 )
                    add = null;
            } 
            setSelectedCell(this.add, this.remove);
        }    
    }

    /**
     * Turns mapped key and mouse functions into editor actions: state functions fire once on
     * release, analog ones adjust the view each frame.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {

        @Override
        public void valueChanged(FunctionId func, InputState value, double tpf) {
            // Any state other than Positive counts as a release here.
            boolean pressed = value == InputState.Positive;

            // Only act on release
            if( !pressed ) {
                if( func == BlueprintFunctions.F_CHOOSE ) {
                    chooseType();
                } else if( func == BlueprintFunctions.F_EXPORT ) {
                    exportCurrent();
                } else if( func == BlueprintFunctions.F_IMPORT ) {
                    selectImport();
                } else if( func == BlueprintFunctions.F_UNDO ) {
                    undo();
                } else if( func == BlueprintFunctions.F_REDO ) {
                    redo();
                }
            } 
        }

        @Override
        public void valueActive(FunctionId func, double value, double tpf) {
            // Yaw wraps into 0..2π; for example a yaw of -0.1 becomes about 6.18.
            if( func == BlueprintFunctions.F_PAN ) {
                yaw += -value * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.PI * 2; 
                } else if( yaw >= FastMath.PI * 2 ) {
                    yaw -= FastMath.PI * 2;
                }
                updateRotation();
            } else if( func == BlueprintFunctions.F_CRANE ) {
                // Pitch is clamped, not wrapped, so the platform tilts between flat (0) and
                // edge-on (HALF_PI).
                pitch += value * tpf;
                if( pitch < 0 ) {
                    pitch = 0;
                } else if( pitch > FastMath.HALF_PI ) {
                    pitch = FastMath.HALF_PI;
                }                
                updateRotation();
            } else if( func == BlueprintFunctions.F_ROTATE_BLOCK ) {
                // +1/-1 mousewheel
                typeSelector.adjustRotation((int)value);
            } else {
                // TBD: other handling
                log.info("unhandled id:" + func);
            }
        }
    }

    /**
     * Records at most one TextFieldEdit per focus session instead of one per keystroke; addEdit
     * gets false since names change no cells.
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
            // Snapshot of the text when editing starts, used as the undo value.
            this.lastValue = textField.getText();
        }

        @Override
        public void focusLost( FocusChangeEvent event ) {
            String value = textField.getText();
            // Text that ends up unchanged adds nothing: typing a letter and deleting it before
            // leaving the field records no edit.
            if( !Objects.equals(value, lastValue) ) {
                log.info(name + " changed:" + value);
                addEdit(new TextFieldEdit(name, textField, value, lastValue), false);
            }
        }

    }
}
