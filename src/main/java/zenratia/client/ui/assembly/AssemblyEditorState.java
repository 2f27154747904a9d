/*
 * Runs an interactive editor for a tree of Subassembly parts and joints. Each node of the tree
 * gets a PartView, which is a scene node placed on a platform that the user can turn, tilt and
 * zoom. The sidebar list boxes show the groups and the parts of the selected group, and the editor
 * panels change the selected part in place. Four shared structures tie these together: viewIndex
 * turns a clicked spatial back into its PartView, groupIndex links each group to its child views,
 * and groupList and partList feed the two list boxes. update() polls versioned references every
 * frame to react to selection and editor changes. Designs are copied in and out by a byte round
 * trip. When no GameSessionState is present, the editor loads local resources and a local
 * test.assembly file instead, and writes that file back on cleanup.
 */
package zenratia.client.ui.assembly;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Ordering;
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
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockShape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.assembly.TargetName;
import zenratia.assembly.io.SubassemblyJson;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.AssemblyBlueprintData;
import zenratia.net.BlueprintData;
import zenratia.shape.ShapeName;
import zenratia.shape.ShapeRegistryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssemblyEditorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AssemblyEditorState.class);

    public static final ColorRGBA DEFAULT_HAIR_COLOR = new ColorRGBA(0.29803923f, 0.08627451f, 0.03529412f, 1);
    public static final ColorRGBA DEFAULT_SKIN_COLOR = new ColorRGBA(0.6313726f, 0.4745098f, 0.28235295f, 1);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;

    /**
     * Holds the vignette background and the platform, and is attached to the perspective GUI root
     * only while the state is enabled.
     */
    private Node rootNode = new Node("assemblyRoot");
    private Spatial background;
    /**
     * Rotated by pitch and yaw and translated to the screen center at depth zoom. Its scale is set
     * in initialize to 40% of the screen height per unit, so at a height of 1080 one unit spans
     * 432 pixels.
     */
    private Node platform = new Node("platform");

    /**
     * Filled from the GUI size in initialize, and center is set to half of it there.
     */
    private Vector2f screenSize = new Vector2f();
    private Vector2f center = new Vector2f();

    /**
     * Parent of the base group's view, moved slightly down on the platform. The cursor listener
     * sits on this node, so a click on any part view reaches MouseHandler.
     */
    private Node assemblyNode = new Node("assembly");

    private InputHandler inputHandler = new InputHandler();

    /**
     * Used as the platform's z translation. InputHandler clamps it to 0..maxZoom, while yaw wraps
     * into [0, 2π) and pitch is clamped to minPitch..maxPitch.
     */
    private float zoom = 250;
    private float maxZoom = 750;
    private float yaw = 0;
    private float pitch = 0.4f;
    private float minPitch = 0.0f;
    private float maxPitch = 1.4137167f;

    private float yOffset = -200f;

    private MouseHandler mouseHandler = new MouseHandler();

    /**
     * Builds meshes for block cells. It comes from the game session, or is built from local
     * materials in development mode.
     */
    private GeometryFactory geomFactory;

    // GUI
    private Container objectSettings;
    private TextField designName;
    private TextField objectName;
    private Container sidebar;
    private BlueprintContainer blueprintsContainer;
    /**
     * Backs the blueprint ListBox. In development mode it holds a fixed list of resources;
     * otherwise BlueprintContainer keeps it sorted by name.
     */
    private VersionedList<Blueprint> blueprintList = new VersionedList<>();
    private Container blueprintDialog;
    private ListBox<Blueprint> blueprints;

    // The model being edited
    private AssemblyBlueprintData design;
    /**
     * Working copy being edited, and the root of the tree shown by baseGroup. save() copies it
     * out, so the design is untouched until then.
     */
    private Subassembly mainAssembly;

    /**
     * Key is each PartView's view node. MouseHandler walks from a hit geometry up through its
     * parents until one of these keys matches.
     */
    private Map<Spatial, PartView> viewIndex = new HashMap<>();
    private PartView baseGroup;
    private Container groupWindow;
    /**
     * Views listed as groups: every view that has children (added by addChildren), baseGroup when
     * the tree is empty, and joints added through addJoint(Joint).
     */
    private VersionedList<PartView> groupList = new VersionedList<>();
    private ListBox<PartView> groups;
    /**
     * Polled in update(); a change clears the part selection and rebuilds the part list.
     */
    private VersionedReference<Integer> selectedGroupRef;
    /**
     * Maps each group view to its direct child views in insertion order. refreshParts reads one
     * key, and findGroup and the joint scans walk all entries.
     */
    private Multimap<PartView, PartView> groupIndex = MultimapBuilder.hashKeys().arrayListValues().build();
    private Container partSelectionWindow;
    private VersionedList<PartView> partList = new VersionedList<>();
    private ListBox<PartView> partSelection;
    /**
     * Polled in update(); a change makes the selected part the one being edited.
     */
    private VersionedReference<Integer> selectedPartRef;
    private Container partEditorWindow;
    private SubassemblyEditor subassemblyEditor;
    /**
     * Editor references polled in update(); a change in any of them reapplies the edited view or
     * the joint mix.
     */
    private VersionedReference<Subassembly> subassemblyRef;
    private JointEditor jointEditor;
    private VersionedReference<Joint> jointRef;
    private JointDurationEditor jointDurationEditor;
    private VersionedReference<Double> mixRef;
    /**
     * True when no GameSessionState exists at initialize; it then selects local files over session
     * data everywhere else.
     */
    private boolean developmentMode;
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    /**
     * The part whose editor panel is shown and whose selection box is visible; null when nothing
     * is edited.
     */
    private PartView editedView;
    /**
     * Cloned for each PartView. Its collideWith always returns 0, so the boxes never take a cursor
     * pick away from the model under them.
     */
    private Geometry selectionBoxTemplate;
    /**
     * Set as the template material's Color. update() changes its alpha every frame to make the box
     * pulse.
     */
    private ColorRGBA selectionColor = new ColorRGBA(0.25f, 2f, 2f, 1);
    /**
     * Axes model, cloned for every group view except the root.
     */
    private Spatial crosshairTemplate;
    private CreateJointDialog createJointDialog;
    private Label spacer;

    /**
     * Starts disabled; editDesign enables it.
     */
    public AssemblyEditorState() {
        this(false);
    }

    /**
     * BaseAppState runs onEnable after initialize when the flag is set, so enabling here before
     * attach is allowed.
     */
    public AssemblyEditorState( boolean enabled ) {
        setEnabled(enabled);
    }

    /**
     * Loads a design only when it differs from the current one by equals(). Otherwise it just
     * re-enables, which keeps edits that have not been saved.
     */
    public void editDesign( AssemblyBlueprintData design ) {

        if( !Objects.equals(this.design, design) ) {
            // We need to load a new design into the editor.
            // We actually want a copy of the one stored in the appstate
            // though.
            // On save we will replace that one.  If the user cancels then
            // they get the original.
            // Copy by bytes
            if( design.subassembly == null ) {
                // A design without a subassembly is refused. The editor stays in its previous
                // state and is not enabled.
                log.error("Design subassembly is null:" + design);
                getState(GuiState.class).showError("Invalid Design", "Design data is missing.");
                return;
            }
            // setAssembly on the clone rebuilds every view; the text fields then take the design's
            // names.
            this.design = design;
            Subassembly clone = SubassemblyProtocol.fromBytes(SubassemblyProtocol.toBytes(design.subassembly));
            setAssembly(clone);
            designName.setText(design.name);
            objectName.setText(design.objectName);
        }
        log.info("setting enabled true");
        // Enabling runs onEnable, which attaches the scene and the sidebar.
        this.setEnabled(true);
        getState(AssemblySelectorState.class).hide();
    }

    /**
     * Writes both names and a deep copy of the tree into the design, so later edits in the editor
     * do not change what was saved. The selector is then told about the change.
     */
    protected void save() {
        design.name = designName.getText();
        design.objectName = objectName.getText();

        // Copy by bytes
        design.subassembly = SubassemblyProtocol.fromBytes(SubassemblyProtocol.toBytes(mainAssembly));

        // The selector is handed the same design object that editDesign received.
        getState(AssemblySelectorState.class).saveEdit(design, true);
    }

    /**
     * CallMethodAction calls save and doBack by method name, so renaming those methods breaks
     * these buttons.
     */
    protected void back() {
        getState(OptionPanelState.class).show("Abandon Changes?", 
                                                                  "Really lose changes?  Or Save?", 
                                                                  new CallMethodAction("Save Changes", this, "save"), 
                                                                  new CallMethodAction("Discard Changes", this, "doBack"), 
                                                                  new EmptyAction("Cancel"));
    }

    /**
     * Leaves the design untouched; only the selector is told that the edit was cancelled.
     */
    protected void doBack() {
        getState(AssemblySelectorState.class).cancelEdit();
    }

    /**
     * Replacing the tree discards all views and selection. Passing an equal tree is a no-op.
     */
    public void setAssembly( Subassembly sub ) {
        if( Objects.equals(sub, mainAssembly) )
            return;
        mainAssembly = sub;        
        resetEditor();
    }

    public Subassembly getAssembly() {
        return mainAssembly;
    }

    /**
     * Needs a selected group; the popup's Select button then runs selectBlueprint, which adds the
     * new part under that group.
     */
    protected void addPart() {
        PartView group = groups.getSelectedItem();
        if( group == null )
            return;
        
        GuiGlobals.getInstance().getPopupState().centerInGui(blueprintDialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(blueprintDialog);
    }

    /**
     * Proposes the name "Joint N", where N is one more than the joints in groupList; with two
     * joints listed it offers "Joint 3". The dialog calls addJoint(Joint) with the result.
     */
    protected void addJoint() {
        PartView group = groups.getSelectedItem();
        if( group == null )
            return;

        int count = 1;
        for( PartView view : groupList ) {
            if( view.part instanceof Joint )
                count++;
        }
        createJointDialog.editJoint(new Joint("Joint " + count), (joint)->addJoint(joint));
    }

    /**
     * Looks only at views in groupList and compares names exactly; returns null when none match.
     */
    protected Joint findJoint( String name ) {
        for( PartView view : groupList ) {
            if( !(view.part instanceof Joint) )
                continue;
            if( !Objects.equals(name, view.part.getName()) )
                continue;
            return (Joint)view.part;
        }
        return null;
    }

    /**
     * Joint names must be unique. On a clash the same joint is reopened in the dialog so the user
     * can rename it, and an error is shown.
     */
    protected void addJoint( Joint joint ) {
        log.info("addJoint(" + joint + ")");
        Joint existing = findJoint(joint.getName());
        if( existing != null ) {
            // Let the user retry with a different name
            createJointDialog.editJoint(joint, (j)->addJoint(j));
            getState(OptionPanelState.class).show("Joint Creation Error", "Joint names must be unique.");
            return;
        }
        
        // Adds the joint to the selected group's model and view. It is also listed in groupList so
        // that parts can later be placed under it.
        PartView group = groups.getSelectedItem();
        group.part.addChild(joint);
        PartView view = new PartView(group, joint);
        groupIndex.put(group, view);
        groupList.add(view);
        refreshParts();
        // Selection is deferred to a later application update, after the list boxes have taken the
        // new entries.
        getApplication().enqueue(()->{
            selectView(view);
        });
    }

    /**
     * Detaches the selected part from its parent in the model, then drops its view and index
     * entries.
     */
    protected void removePart() {
        PartView part = partSelection.getSelectedItem();
        if( part == null ) {
            return;
        }
        part.parent.part.removeChild(part.part);
        // The part is removed from whichever group holds it, and if it was a group itself, the
        // entries of its children and of their own subgroups are dropped too.
        groupIndex.values().remove(part);
        part.release();
        // removed grows while it is walked, so the whole subtree is covered. For group A with
        // child group B, which has child C: removed=[B], B leaves groupList and adds [C], and C is
        // not a group, so the loop stops.
        if( groupList.remove(part) ) {
            // It was also a group
            List<PartView> removed = new ArrayList<>(groupIndex.removeAll(part));
            for( int i = 0; i < removed.size(); i++ ) {
                if( groupList.remove(removed.get(i)) ) {
                    removed.addAll(groupIndex.removeAll(removed.get(i)));
                }
            }
        }
        refreshParts();
        
        // Re-select by index so that the part editor follows
        // the refreshed list.
        Integer index = partSelection.getSelectionModel().getSelection();
        if( index != null ) {
            partSelection.getSelectionModel().clear();
            partSelection.getSelectionModel().setSelection(index);
        }
    }

    /**
     * The new part uses the blueprint's resource name as its shape, at scale 0.25. It is centered
     * before it is indexed, and it does not go into groupList because it has no children yet.
     */
    protected void selectBlueprint() {
        Blueprint selected = blueprints.getSelectedItem();
        if( selected == null )
            return;
        PartView group = groups.getSelectedItem();
        Subassembly part = new Subassembly(selected.name, ShapeName.parse(selected.resourceName));
        part.setScale(0.25);
        group.part.addChild(part);
        PartView view = new PartView(group, part);
        view.center();
        groupIndex.put(group, view);
        refreshParts();
        // Closes the modal popup opened by addPart.
        blueprintDialog.removeFromParent();
        getApplication().enqueue(()->{
            selectView(view);
        });
    }

    protected void cancelBlueprint() {
        blueprintDialog.removeFromParent();
    }

    @Override
    protected void initialize( Application app ) {
    
        // Development mode is chosen once here, by the absence of a session state.
        developmentMode = getState(GameSessionState.class) == null;        
        if( !developmentMode ) {
            // Avatar, entity data and geometry factory all come from the running session, and the
            // blueprint list is fed from the player's blueprint entities.
            sessionState = getState(GameSessionState.class, true);
            player = sessionState.getGameSession().getAvatar();
            ed = sessionState.getEntityData();
            geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();        
            mainAssembly = new Subassembly("base", null);
            blueprintsContainer = new BlueprintContainer(player, ed);
        } else {
            try {
                // Load the client block types so that we can render generated
                // parts.
                BlockTypeData global = BlockTypeData.load("/blocks.bset");
                BlockTypeIndex.reset();
                BlockTypeIndex.initialize(global);        
                    
                // Load up a material set           
                InputStream in = getClass().getResourceAsStream("/materials.mset");
                if( in == null ) {
                    throw new RuntimeException("Resource /materials.mset not found");
                }
                Map<String, Material> materials = MaterialRegistry.loadCompiledMaterials(getApplication().getAssetManager(), in);        
                geomFactory = new ZenratiaGeometryFactory(true, materials);
                
                // The shape registry gets lookups that return null for every id, so only locally
                // loadable shapes resolve.
                shapeFactory = ShapeRegistryBuilder.createRegistry(null,
                                                                   (id)->null, 
                                                                   (id)->null);

                // A fixed set of block resources stands in for the player's blueprints in
                // development mode.
                blueprintList.add(new Blueprint("Chest Bottom", "/Models/objects/sm-chest1-bottom.blocks"));
                blueprintList.add(new Blueprint("Chest Top", "/Models/objects/sm-chest1-top.blocks"));
                blueprintList.add(new Blueprint("Door Frame", "/Models/objects/wood-door-frame.blocks"));
                blueprintList.add(new Blueprint("Door", "/Models/objects/wood-door1.carved.blocks"));
                blueprintList.add(new Blueprint("Desk", "/Models/objects/desk.carved.blocks"));
                blueprintList.add(new Blueprint("Drawer", "/Models/objects/drawer1.blocks"));
                blueprintList.add(new Blueprint("Cabinet Bottom", "/Models/objects/wood-cabinet-bottom.blocks"));
                blueprintList.add(new Blueprint("Door Left", "/Models/objects/wood-door-2x3-left.blocks"));
                blueprintList.add(new Blueprint("Door Right", "/Models/objects/wood-door-2x3-right.blocks"));
                blueprintList.add(new Blueprint("Cabinet Ring", "/Models/objects/wood-ring.blocks"));

                File existing = new File("test.assembly");
                if( existing.exists() ) {
                    Subassembly loaded = SubassemblyJson.load(existing);
                    if( loaded.getShapeName() != null ) {
                        // The original was an old assembly and didn't include
                        // a base group
                        mainAssembly = new Subassembly();
                        mainAssembly.setName("base");
                        mainAssembly.addChild(loaded);
                    } else {
                        mainAssembly = loaded;
                    }
                } else {                   
                    mainAssembly = new Subassembly();
                    mainAssembly.setName("base");
                }
            } catch( Exception e ) {
                // Any setup failure in development mode aborts initialization.
                throw new RuntimeException("Error setting up dev mode", e);
            }               
        }
        // Fills in default resting and target states on joints in the whole tree before any view
        // reads them.
        fixBadJoints(mainAssembly);
        
        // The center is the origin of the platform's translation in updateRotation.
        screenSize.set(getState(PerspectiveGuiState.class, true).getGuiSize());
        center.set(screenSize).multLocal(0.5f);
        log.info("center:" + center);
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // Registers the default mappings. The same function lists are removed in cleanup and must
        // match those added here.
        AssemblyFunctions.initializeDefaultMappings(inputMapper);         
        inputMapper.addAnalogListener(inputHandler,
                                      AssemblyFunctions.F_PAN, 
                                      AssemblyFunctions.F_CRANE, 
                                      AssemblyFunctions.F_ZOOM
                                      );
        inputMapper.addStateListener(inputHandler, 
                                     AssemblyFunctions.F_UNDO,
                                     AssemblyFunctions.F_REDO,
                                     AssemblyFunctions.F_IMPORT,
                                     AssemblyFunctions.F_EXPORT
                                     );

        // Temporary dialogs
        createJointDialog = new CreateJointDialog();
                                        
        // Create some GUI after getting modelGeometryFactory
        objectSettings = new Container(new ElementId("window"));
        objectSettings.addChild(new Label("Design Settings:", new ElementId("window.title")));
        // Two columns: labels on the left, text fields on the right that take the remaining width.
        Container properties = objectSettings.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
        properties.addChild(new Label("Design Name:"));
        designName = properties.addChild(new TextField("Unnamed"), 1);
        properties.addChild(new Label("Object Name:"));
        objectName = properties.addChild(new TextField("Object"), 1);
        Container buttons = objectSettings.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "save")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "back")));
        
        // Sidebar with the part groups, the parts, and the part editor
        sidebar = new Container();
        // The group title is widened to at least this many pixels, which sets the sidebar's
        // minimum width.
        float minWidth = 300;
        groupWindow = sidebar.addChild(new Container(new ElementId("window")));
        groupWindow.setInsets(new Insets3f(0, 0, 20, 0));
        
        Label label = groupWindow.addChild(new Label("Part Groups", new ElementId("window.title")));
        Vector3f pref = label.getPreferredSize();
        pref.x = Math.max(minWidth, pref.x);
        label.setPreferredSize(pref);

        groups = groupWindow.addChild(new ListBox<PartView>(groupList));
        // Selecting index 0 of a list that is still empty is redone in resetEditor once groups
        // exist.
        groups.getSelectionModel().setSelection(0);
        selectedGroupRef = groups.getSelectionModel().createSelectionReference();
               
        partSelectionWindow = sidebar.addChild(new Container(new ElementId("window")));
        partSelectionWindow.addChild(new Label("Parts", new ElementId("window.title")));
        partSelection = partSelectionWindow.addChild(new ListBox<PartView>(partList));        
        selectedPartRef = partSelection.getSelectionModel().createSelectionReference();
        buttons = partSelectionWindow.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Add Part", this, "addPart")));
        buttons.addChild(new ActionButton(new CallMethodAction("Add Joint", this, "addJoint")));
        buttons.addChild(new ActionButton(new CallMethodAction("Remove", this, "removePart")));
        
        // Built but not attached here; addPart shows it as a modal popup and the two buttons
        // remove it.
        blueprintDialog = new Container(new ElementId("window"));
        blueprintDialog.addChild(new Label("Select Blueprint", new ElementId("window.title")));
        blueprints = blueprintDialog.addChild(new ListBox<Blueprint>(blueprintList));
        buttons = blueprintDialog.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Select", this, "selectBlueprint")));
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "cancelBlueprint")));

        // Left empty; setEditedView swaps the subassembly or joint editors into it.
        partEditorWindow = sidebar.addChild(new Container(new ElementId("window")));
     
        // Each editor is created once and reused for every edited part, and its reference is
        // polled in update().
        subassemblyEditor = new SubassemblyEditor();
        subassemblyRef = subassemblyEditor.createReference();
        jointEditor = new JointEditor();
        jointRef = jointEditor.createReference();
        jointDurationEditor = new JointDurationEditor();
        mixRef = jointDurationEditor.createMixReference();
    
        // Label used only to keep the sidebar at least 400 pixels wide.
        spacer = sidebar.addChild(new Label(""));
        pref = spacer.getPreferredSize();
        pref.x = Math.max(400, pref.x);
        spacer.setPreferredSize(pref);        
               
        background = getState(PerspectiveGuiState.class).createVignette();
        rootNode.attachChild(background);
        
        rootNode.attachChild(platform);

        // At 80% of the screen height halved, one platform unit spans 40% of the screen height.
        float percent = 0.8f;
        float scale = screenSize.y * percent * 0.5f;
        platform.setLocalScale(scale);
         
        platform.attachChild(assemblyNode);
        
        assemblyNode.move(0, -0.3f, 0);
        
        // Clicking on the assembly picks the part
        CursorEventControl.addListenersToSpatial(assemblyNode, mouseHandler);
                
        // The workbench that the assembly sits on
        CellArray cells = loadResource("/Models/objects/workbench1.carved.blocks");
        Node bench = new Node("bench");
        geomFactory.generateBlocks(bench, cells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        // The bench is moved in platform space; its own 0.25 scale, set below, shrinks only its
        // block geometry.
        bench.move(-0.875f, -1.125f, -0.5625f);
        bench.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        
        Texture oldPaper = getApplication().getAssetManager().loadTexture("Interface/old-paper-flattened.png");
        Texture grid = getApplication().getAssetManager().loadTexture("Interface/DrawnGridx8.png");
        grid.setWrap(Texture.WrapMode.Repeat);
        
        // Rotating −π/2 about X lays the quad flat with its face up. The layer values then order
        // the transparent pieces: paper 1, grid 2, selection box 3.
        Quad m = new Quad(6.5f, 2.5f);
        Geometry paper = new Geometry("paper", m);
        paper.setMaterial(GuiGlobals.getInstance().createMaterial(oldPaper, true).getMaterial());
        paper.rotate(-FastMath.HALF_PI, 0, 0);
        paper.move(0.25f, 3.31f, 3.75f);
        paper.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        paper.setQueueBucket(RenderQueue.Bucket.Transparent);
        LayerComparator.setLayer(paper, 1);
        bench.attachChild(paper);
        
        m = new Quad(6, 2);
        // Repeat the grid texture once per unit
        m.scaleTextureCoordinates(new Vector2f(6, 2));
        paper = new Geometry("paper-grid", m);
        paper.setMaterial(GuiGlobals.getInstance().createMaterial(grid, true).getMaterial());
        paper.rotate(-FastMath.HALF_PI, 0, 0);
        paper.move(0.5f, 3.315f, 3.5f);
        paper.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        paper.setQueueBucket(RenderQueue.Bucket.Transparent);
        LayerComparator.setLayer(paper, 2);
        bench.attachChild(paper);
                
        // A quarter scale for block units matches the default part scale set in selectBlueprint.
        bench.setLocalScale(0.25f);
        
        platform.attachChild(bench);
                
        // Picks pass through the box to the model inside, so clicking a selected part still finds
        // it.
        selectionBoxTemplate = new Geometry("selectionBox", new Box(1, 1, 1)) {
            @Override
            public int collideWith(Collidable other, CollisionResults results) {
                return 0;
            }    
        };
        // Border texture shown on the selection boxes, repeated across their faces.
        Texture drawnBox = getApplication().getAssetManager().loadTexture("Interface/DrawnGridx8-border.png");
        drawnBox.setWrap(Texture.WrapMode.Repeat);
        selectionBoxTemplate.setMaterial(GuiGlobals.getInstance().createMaterial(drawnBox, false).getMaterial());        
        selectionBoxTemplate.getMaterial().setColor("Color", selectionColor);
        selectionBoxTemplate.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);        
        selectionBoxTemplate.setQueueBucket(RenderQueue.Bucket.Transparent);
        LayerComparator.setLayer(selectionBoxTemplate, 3);
               
        crosshairTemplate = getApplication().getAssetManager().loadModel("Interface/axes.gltf.j3o");
        // Every group crosshair is cloned from this model.
        crosshairTemplate.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.Green, true).getMaterial());
        crosshairTemplate.setLocalScale(0.25f);
            
        // Builds the views of the initial tree now that the templates and the list boxes exist.
        resetEditor();          
    }
    
    /**
     * Clears the edited view first, so its selection box and editor panel go before the views are
     * discarded. It then rebuilds every index from mainAssembly. The base group reaches groupList
     * through addChildren, or directly when the tree is empty, so index 0 is always the base
     * group.
     */
    protected void resetEditor() {
        setEditedView(null);
        
        assemblyNode.detachAllChildren();
        viewIndex.clear();            
        groupIndex.clear();
        groupList.clear();
        groups.getSelectionModel().clear();
        partList.clear();
        partSelection.getSelectionModel().clear();
                   
        baseGroup = new PartView(null, mainAssembly);
        baseGroup.applyChanges();
        assemblyNode.attachChild(baseGroup.view);
        if( mainAssembly.hasChildren() ) {
            addChildren(baseGroup, mainAssembly);
        } else {
            groupList.add(baseGroup);
        }
        refreshParts();
        
        groups.getSelectionModel().setSelection(0);
    }
    
    /**
     * Depth-first: a parent is listed before its children, so groupList is in pre-order. Leaves
     * never become groups. For base{A{B}, C} groupList becomes [base, A], and groupIndex maps base
     * to A and C, and A to B.
     */
    protected void addChildren( PartView parent, Subassembly sub ) {
        if( !sub.hasChildren() )
            return;
        groupList.add(parent);            
        for( Subassembly child : sub ) {
            PartView view = new PartView(parent, child);
            view.applyChanges();
            groupIndex.put(parent, view);
            addChildren(view, child);
        }
    }

    /**
     * In development mode the tree is written to test.assembly, which initialize reads back on the
     * next run.
     */
    @Override
    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        inputMapper.removeAnalogListener(inputHandler,
                                         AssemblyFunctions.F_PAN, 
                                         AssemblyFunctions.F_CRANE, 
                                         AssemblyFunctions.F_ZOOM
                                         );
        inputMapper.removeStateListener(inputHandler,
                                        AssemblyFunctions.F_UNDO,
                                        AssemblyFunctions.F_REDO,
                                        AssemblyFunctions.F_IMPORT,
                                        AssemblyFunctions.F_EXPORT
                                        );        
        if( developmentMode ) {
            File file = new File("test.assembly");
            SubassemblyJson.store(mainAssembly, file);
        }
    }
    
    @Override
    protected void onEnable() {
        log.info("onEnable()");
        
        // Start listening for blueprint changes
        if( !developmentMode ) {
            blueprintsContainer.start();
        }
 
        // Make sure the mappings are active
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup(AssemblyFunctions.GROUP_ASSEMBLY);
       
        // Put the objects into the gui hierarchy
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);
        getState(GuiState.class, true).getGuiRoot().attachChild(sidebar);
        
        // Layout runs after attaching, using the sidebar's preferred size.
        updateLayout();
        
        if( !developmentMode ) {
    
            // Position the object settings panel at the player menu
            Container playerMenuWindow = getState(PlayerMenuState.class).getWindow();
            
            // Make sure the selector is hidden
            getState(AssemblySelectorState.class).hide();

            // The settings panel is at least 350 wide. It sits at the player menu window's
            // position, 100 units forward in z so that it draws on top.
            Vector3f pref = objectSettings.getPreferredSize();
            pref.x = Math.max(pref.x, 350);
            objectSettings.setPreferredSize(pref);
            objectSettings.setLocalTranslation(playerMenuWindow.getLocalTranslation());
            objectSettings.move(0, 0, 100);
            getState(GuiState.class, true).getGuiRoot().attachChild(objectSettings);
        }        
        resetModel();
        // Restores a group selection if the list was cleared while the state was disabled.
        if( groups.getSelectedItem() == null ) {
            groups.getSelectionModel().setSelection(0);
        }
    }

    /**
     * A shape counts as carved when its name starts with "c_" or ends with ".carved";
     * "desk.carved" is carved, and a group without a shape is not.
     */
    protected boolean isCarved( Subassembly part ) {
        if( part.getShapeName() == null ) {
            return false;
        }
        if( part.getShapeName().getName().startsWith("c_") ) {
            return true;
        }
        if( part.getShapeName().getName().endsWith(".carved") ) {
            return true;
        }
        return false;
    }

    protected void resetModel() {
        log.info("resetModel()");
 
        // The simplest way to make the model be reset is to just
        // reapply the rotation.
        updateRotation();
    }
    
    /**
     * Anchors the sidebar's top-right corner at 95% of the screen. Lemur panels extend downward
     * from their translation, so at 1920x1080 the top edge is y=1026 and x=1824 minus the width.
     */
    protected void updateLayout() {
        float x = screenSize.x * 0.95f;
        float y = screenSize.y * 0.95f;
        Vector3f pref = sidebar.getPreferredSize();
        sidebar.setLocalTranslation(x - pref.x, y, 0);
    }
    
    /**
     * "ca" shapes name a cell array held by the game session, with any "c_" carve marker stripped
     * before parsing the id. Every other type is loaded as a block resource by its full name.
     */
    protected CellArray loadCells( ShapeName name ) {
        if( "ca".equals(name.getType()) ) {
            String ca = name.getName();
            if( ca.startsWith("c_") ) {
                ca = ca.substring(2);
            }
            CellArrayId id = CellArrayId.fromString(ca);
            return sessionState.getGameSession().getCellArray(id);
        }
        return loadResource(name.getFullName());
    }
    
    /**
     * Load failures become unchecked exceptions that include the resource name.
     */
    protected CellArray loadResource( String name ) {
        try {
            log.info("loading:" + getClass().getResource(name));
            return BlocksFileFormat.loadCellArray(name);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading block resource:" + name, e);
        }
    }       

    /**
     * Phase of the selection pulse, kept within one turn.
     */
    private float time = 0f;
    
    @Override
    public void update( float tpf ) {
        if( !developmentMode ) {
            if( blueprintsContainer.update() ) {
            }
        }
                      
        // Check for group selection changes
        if( selectedGroupRef.update() ) {
            partSelection.getSelectionModel().clear();
            refreshParts();
        }
        if( selectedPartRef.update() ) {
            setEditedView(partSelection.getSelectedItem());
        }
        
        // The editors change the part object in place; applyChanges only pushes its values to the
        // scene node.
        if( subassemblyRef.update() ) {
            if( editedView != null ) {
                editedView.applyChanges();
            }
        }
        if( jointRef.update() ) {
            if( editedView != null ) {
                editedView.applyChanges();
            }
        }
        // The slider runs 0..100 and is eased before it is applied to every joint sharing the
        // edited joint's verb. For example, 25 becomes 0.25 and then 0.15625.
        if( mixRef.update() ) {
            if( editedView != null && editedView.part instanceof Joint ) {
                String verb = ((Joint)editedView.part).getTargetState().getVerb();
                setMix(verb, smoothStep(mixRef.get()/100.0));
            }
        }
        
        // Advances 2 radians per second. The alpha 0.2+|cos|·0.8 ranges from 0.2 to 1.0 and
        // repeats about every 1.57 seconds.
        time += tpf*2;
        if( time > FastMath.TWO_PI ) {
            time -= FastMath.TWO_PI;
        }
        selectionColor.a = 0.2f + FastMath.abs(FastMath.cos(time)) * 0.8f;
    }
    
    @Override
    protected void onDisable() {
        // Logs a stack trace so that the code path that disabled the editor shows in the log.
        log.info("onDisable()", new Throwable("stack trace"));
        if( !developmentMode ) {
            blueprintsContainer.stop();
        }
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(AssemblyFunctions.GROUP_ASSEMBLY);
        
        rootNode.removeFromParent();
        sidebar.removeFromParent();
        objectSettings.removeFromParent();
        
        // Back to the selector
        getState(AssemblySelectorState.class).show();
    }
    
    /**
     * rot = pitch·yaw, so yaw spins the platform about its own vertical axis and pitch then tilts
     * that result toward the viewer.
     */
    protected void updateRotation() {
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);
        
        platform.setLocalTranslation(center.x, center.y, zoom);
    }

    /**
     * Rebuilds the part list from the selected group's entries. The previous selection is restored
     * only if it is still in the list.
     */
    protected void refreshParts() {
        partList.clear();
        PartView group = groups.getSelectedItem();
        PartView currentSelection = partSelection.getSelectedItem();            
        for( PartView view : groupIndex.get(group) ) {
            partList.add(view);
        }
        if( currentSelection != null && partList.indexOf(currentSelection) >= 0 ) {
            partSelection.setSelectedItem(currentSelection);
        }
        
        refreshJoints();
    }
    
    /**
     * Gathers every joint in the tree that matches the edited joint's target verb. The list is
     * empty when no joint is being edited.
     */
    protected void refreshJoints() {
        List<Joint> joints = new ArrayList<>();
        if( editedView != null && editedView.part instanceof Joint ) {
            String verb = ((Joint)editedView.part).getTargetState().getVerb();
            for( PartView view : groupIndex.values() ) {
                if( !(view.part instanceof Joint) ) {
                    continue;
                }
                Joint joint = (Joint)view.part;
                if( joint.matchesVerb(verb) ) {
                    joints.add(joint);
                }
            }
        }
        jointDurationEditor.setJoints(joints);
    }
    
    /**
     * Reverse lookup by identity over all groupIndex entries. The base group is never a value, so
     * it returns null for the base group.
     */
    protected PartView findGroup( PartView view ) {
        for( Map.Entry<PartView, PartView> e : groupIndex.entries() ) {
            if( e.getValue() == view ) {
                return e.getKey();
            }
        }
        return null;        
    }
    
    /**
     * Switches the group list first if needed. The part selection is then cleared and set on a
     * later update, so re-selecting the same view still registers as a change on selectedPartRef.
     */
    protected void selectView( PartView view ) {
        log.info("selectView(" + view + ")");
        PartView group = findGroup(view);
        if( group == null ) {
            log.warn("No group found for view:" + view);
            return;
        }
        if( groups.getSelectedItem() != group ) {
            groups.setSelectedItem(group);
            refreshParts();
        }
        partSelection.getSelectionModel().clear();
        getApplication().enqueue(()->{
            partSelection.setSelectedItem(view);
        });
    }
    
    /**
     * Moves the selection box and the editor panel from the old view to the new one. A joint gets
     * the joint and duration editors; any other part gets the subassembly editor.
     */
    protected void setEditedView( PartView view ) {
        log.info("setEditedView(" + view + ")");
        if( editedView == view ) {
            return;
        }
        if( editedView != null ) {
            editedView.setShowSelection(false);
            partEditorWindow.clearChildren();
        }
        editedView = view;
        if( editedView != null ) {
            editedView.setShowSelection(true);
            log.info("setting selected part to:" + view.part + " @" + System.identityHashCode(view.part));
            if( view.part instanceof Joint ) {
                jointEditor.setJoint((Joint)view.part);
                partEditorWindow.addChild(jointEditor);
                partEditorWindow.addChild(jointDurationEditor);
            } else {
                subassemblyEditor.setSubassembly(view.part);
                partEditorWindow.addChild(subassemblyEditor);
            }
            refreshJoints();
        }
    }
    
    /**
     * Clamped cubic 3t²−2t³, with zero slope at both ends: 0→0, 0.5→0.5, 1→1.
     */
    protected double smoothStep( double t ) {
        if( t < 0 ) return 0;
        if( t > 1 ) return 1;         
        return t * t * (3 - 2*t);
    }
    
    /**
     * Only joints reached through groupIndex values are moved; non-joint parts keep their pose.
     */
    protected void setMix( String verb, double mix ) {
        for( PartView view : groupIndex.values() ) {
            if( !(view.part instanceof Joint) ) {
                continue;
            }
            Joint joint = (Joint)view.part;
            if( joint.matchesVerb(verb) ) {
                view.setMix(mix);
            }
        }
    }
    
    /**
     * Visits the whole tree recursively. A missing resting state becomes Close/Closed and a
     * missing target state becomes Open.
     */
    protected void fixBadJoints( Subassembly sub ) {
        if( sub instanceof Joint ) {
            Joint joint = (Joint)sub;
            if( joint.getRestingState() == null ) {
                joint.setRestingState(new TargetName("Close", "Closed"));
            }
            if( joint.getTargetState() == null ) {
                joint.setTargetState(new TargetName("Open"));
            }            
        }
        for( Subassembly child : sub ) {
            fixBadJoints(child);
        }
    }
    
    /**
     * Writes assemblies/<design>-<object>.assembly, for example "Unnamed-Object.assembly". A clone
     * is exported so that the shape renames made by exportBlocks leave the live tree unchanged.
     * Failures are only logged.
     */
    protected void exportCurrent() {
        String name = designName.getText() + "-" + objectName.getText() + ".assembly";
        log.info("Export current:" + name);
        try {
            File target = new File("assemblies", name);
            if( !target.getParentFile().exists() )
                target.getParentFile().mkdirs();
            
            Subassembly clone = SubassemblyProtocol.fromBytes(SubassemblyProtocol.toBytes(mainAssembly));
            
            exportBlocks(clone);             
            SubassemblyJson.store(clone, target);
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);
        }
    }
    
    /**
     * The dialog lists the assemblies folder and calls importFile with the chosen file.
     */
    protected void selectImport()  {
        AssemblyFileSelectorDialog dialog = new AssemblyFileSelectorDialog(new File("assemblies"), (file)->importFile(file));
                
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    }        
        
    /**
     * One resolved map is shared across the tree, so a shape used by several parts is imported
     * only once. The loaded tree then replaces the current one.
     */
    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        try {
            Subassembly asm = SubassemblyJson.load(f);
            importBlocks(asm, new HashMap<ShapeName,ShapeName>());
            setAssembly(asm);
        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    }
    
    /**
     * Each "ca" shape is written as a block file and the node is renamed to a "blocks" shape. A
     * part "Lid" with shape name "c_abc" gives "Lid-c_abc.ca.carved". Children are handled
     * recursively, whatever their own type.
     */
    protected void exportBlocks( Subassembly sub ) {
        ShapeName shape = sub.getShapeName();
        if( shape != null && "ca".equals(shape.getType()) ) {
            String name = sub.getName();
            if( name == null ) {
                name = shape.getName();
            } else {
                name = name + "-" + shape.getName();
            }
            name = name + ".ca";
            if( shape.getName().startsWith("c_") ) {
                name = name + ".carved";
            }
            ShapeName newName = new ShapeName("blocks", name);
            File target = new File("assemblies", newName.getFullName());
            if( !target.getParentFile().exists() )
                target.getParentFile().mkdirs();
            CellArray cells = loadCells(shape);            
            try {
                log.info("Writing:" + target);
                BlocksFileFormat.writeBlocks(new BlockObject(cells, new CellArray(20)), target);                
                sub.setShapeName(newName);
            } catch( IOException e ) {
                throw new RuntimeException("Error writing:" + target, e);
            }
        }
        for( Subassembly child : sub ) {
            exportBlocks(child);
        }
    }
        
    /**
     * Rewrites every shape name in the tree, taking a cached result before calling importShape.
     */
    protected void importBlocks( Subassembly sub, Map<ShapeName,ShapeName> resolved ) {
        ShapeName shape = sub.getShapeName();
        if( shape != null ) {
            ShapeName newShape = resolved.get(shape);
            if( newShape == null ) {
                newShape = importShape(sub, shape);
                resolved.put(shape, newShape);
            }
            sub.setShapeName(newShape);
        }             
        for( Subassembly child : sub ) {
            importBlocks(child, resolved);
        }
    }
    
    /**
     * Returns the shape unchanged when no file exists for it. Otherwise it defines a new blueprint
     * from the file's cells and looks it up among the player's blueprints to get its shape name.
     * The name gets a hex timestamp suffix so that it matches only this import.
     */
    protected ShapeName importShape( Subassembly sub, ShapeName shape ) {
        File source = new File("assemblies", shape.getFullName());
        if( !source.exists() ) {
            log.info("Skipping unknown file:" + source);
            return shape;
        }
        
        try {
            BlockObject blocks = BlocksFileFormat.readBlocks(source, false);
            String name = sub.getName();
            if( name == null ) {
                name = shape.getName();
            }
            boolean carved = shape.getName().endsWith(".carved");
            String bpName = name + " Blueprint x" + Long.toHexString(System.currentTimeMillis());
            
            // The lower corner of the cells' occupied range becomes the blueprint offset.
            Vec3i[] range = CellUtils.calculateSize(blocks.cells);
            Vec3i offset = range[0];
            BlueprintData bpData = new BlueprintData(null, bpName, name, 0.25, offset, blocks.cells, carved);
             
            // Define the blueprint
            log.info("Importing blueprint:" + bpName);
            sessionState.getGameSession().saveBlueprintData(bpData);
            ComponentFilter<BlueprintInfo> filter = BlueprintInfo.parentFilter(player);
            for( EntityId id : ed.findEntities(filter, BlueprintInfo.class, ShapeInfo.class, ObjectName.class ) ) {
                BlueprintInfo bp = ed.getComponent(id, BlueprintInfo.class);
                log.info("bp id:" + id + "  name:" + bp.getName());
                ShapeInfo si = ed.getComponent(id, ShapeInfo.class);
                if( !bpName.equals(bp.getName()) )
                    continue;
                String shapeId = si.getShapeName(ed);
                return ShapeName.parse(shapeId);
            }
            
            // Otherwise, it's been posted to the queue but isn't yet processed
            // in the db processing thread
            for( int i = 0; i < 5; i++ ) {
                log.warn("Blueprint not found for:" + bpName);
                Thread.sleep(1000);
                log.info("Trying again:" + (i+1) + "/5");
                for( EntityId id : ed.findEntities(filter, BlueprintInfo.class, ShapeInfo.class, ObjectName.class ) ) {
                    BlueprintInfo bp = ed.getComponent(id, BlueprintInfo.class);
                    log.info("bp id:" + id + "  name:" + bp.getName());
                    ShapeInfo si = ed.getComponent(id, ShapeInfo.class);
                    if( !bpName.equals(bp.getName()) )
                        continue;
                    String shapeId = si.getShapeName(ed);
                    return ShapeName.parse(shapeId);
                }            
            }
            return shape;
         } catch( InterruptedException e ) {
            throw new RuntimeException("Error reading:" + source, e);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + source, e);
        }   
    }
        
    protected void undo() {
        // Not supported yet
    }
    
    protected void redo() {
    }
    
    /**
     * Carving runs at the part's scale, and that same scale is then applied to the node.
     */
    protected Node createView( Subassembly part, CellArray cells ) {
        Node result = new Node("part:" + part.getShapeName().toCompositeString());
        geomFactory.generateBlocks(result, cells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        if( isCarved(part) ) {
            GeomUtils.carve(result, (float)part.getScale(), (it)->true);            
        }
        result.setLocalScale((float)part.getScale());
        return result;
    }
    
    /**
     * Converts a panel's world position to GUI coordinates and shifts it left so that the popup
     * fits. Preferred size is used when the popup has not been laid out yet. With a GUI width of
     * 1280, x=1200 and width 200, x becomes 1080.
     */
    protected Vector3f getTopLeft( Panel p, Panel popup ) {
        Vector3f pos = p.getWorldTranslation().clone();
        Vector3f scaled = GuiGlobals.getInstance().getPopupState().screenToGui(pos);
        Vector2f guiSize = GuiGlobals.getInstance().getPopupState().getGuiSize();
        Vector3f size = popup.getSize();
        if( size.x == 0 ) {
            size = popup.getPreferredSize();
        }
        if( scaled.x + size.x > guiSize.x ) {
            // Move it over so it fits on the screen
            scaled.x = guiSize.x - size.x;
        }
        return scaled;
    }

    /**
     * cursorMoved records the latest pick, and a button press selects the view of that pick.
     */
    private class MouseHandler implements CursorListener {
        private CollisionResult lastCollision = null;
        
        protected PartView findView() {
            // Walks from the hit geometry up through its parents until a node in viewIndex
            // matches, so a click on a sub-mesh still maps to its part.
            for( Spatial p = lastCollision.getGeometry(); p != null; p = p.getParent() ) {
                PartView view = viewIndex.get(p);
                if( view != null ) {
                    return view;
                }
            }
            return null;
        }
    
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {

            PartView view = findView();
            if( view == null ) {
                return;
            }
            // Only presses select; releases are ignored.
            if( event.isPressed() ) {
                selectView(view);
            }
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            lastCollision = event.getCollision();
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }

        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }        
    }
            
    private class InputHandler
            implements AnalogFunctionListener, StateFunctionListener {
 
        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            // Actions fire on release: the Positive state returns early, so any other state runs
            // the mapped command.
            boolean pressed = value == InputState.Positive;
            
            if( pressed )
                return;
            
            if( func == AssemblyFunctions.F_EXPORT ) {
                exportCurrent();
            } else if( func == AssemblyFunctions.F_IMPORT ) {
                selectImport();
            } else if( func == AssemblyFunctions.F_UNDO ) {
                undo();
            } else if( func == AssemblyFunctions.F_REDO ) {
                redo();
            }
        }

        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( func == AssemblyFunctions.F_PAN ) {
                // Yaw wraps into [0, 2π): value 1 at tpf 0.016 from 0 gives 2π−0.016.
                yaw += (-value) * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation();
            } else if( func == AssemblyFunctions.F_CRANE ) {
                pitch += value * tpf;
                if( pitch < minPitch ) {
                    pitch = minPitch;
                } else if( pitch > maxPitch ) {
                    pitch = maxPitch;
                }
                updateRotation();
            } else if( func == AssemblyFunctions.F_ZOOM ) {
                // Zoom moves 100 units per second per unit of input and is clamped to 0..maxZoom.
                zoom += value * tpf * 100;
                if( zoom < 0 ) {
                    zoom = 0;
                } else if( zoom > maxZoom ) {
                    zoom = maxZoom;
                }
                updateRotation();                
            } else {
                log.info("unhandled id:" + func);
            }
        }    
     
    }
    
    /**
     * Binds one Subassembly node to its scene node, its model and its selection box, and keeps the
     * joint mix used to pose it.
     */
    private class PartView {
        PartView parent;
        Subassembly part;
        CellArray cells;
        Node view;
        Node model;
        Geometry selectionBox;
        /**
         * Interpolation factor in 0..1 between a joint's resting pose and its target pose.
         */
        double mix;
    
        public PartView( PartView parent, Subassembly part ) {
            this.parent = parent;
            this.part = part;
            // A node without a shape is a group, shown by a crosshair and a small wire box in
            // place of block geometry.
            if( part.getShapeName() == null ) {
                // We want to highlight the group differently from
                // the object
                view = new Node("group:" + part.getName());
                model = (Node)crosshairTemplate.clone();
                if( part != mainAssembly ) {
                    // The root doesn't get a crosshair
                    view.attachChild(model);
                }                        
             
                // A small wire box marks the selected group
                selectionBox = selectionBoxTemplate.clone();                
                float size = 0.15f;
                WireBox box = new WireBox(size, size, size);
                selectionBox.setMesh(box);                
            } else {
                cells = loadCells(part.getShapeName());
                model = createView(part, cells);
                view = new Node("part:" + part.getName());
                view.attachChild(model);
 
                // Create a selection box geometry based on the model
                selectionBox = selectionBoxTemplate.clone();
                // The box spans the cells' bounds plus 0.01 on each side, in model space, so the
                // model's scale also applies to it.
                Vector3f offset = new Vector3f(0.01f, 0.01f, 0.01f);
                Box box = new Box(new Vector3f().subtractLocal(offset), cells.getSize().toVector3f().addLocal(offset));
                selectionBox.setMesh(box);
            }        
            // Nesting views under the parent's view makes parts follow their group's transform.
            if( parent != null ) {
                parent.view.attachChild(view);
            }
                
            viewIndex.put(view, this);
        }
        
        /**
         * Groups have no cells and are left where they are.
         */
        public void center() {
            if( cells == null ) {
                // It's a group
                return;
            }
            // Centers the cells in x and z and keeps y at zero so the part sits on its origin.
            // Cells 8x4x6 at scale 0.25 give (−1, 0, −0.75).
            Vec3d half = cells.getSize().toVec3d().mult(-0.5).mult(part.getScale());
            half.y = 0;
            setLocation(half);
        }
        
        public void setLocation( Vec3d pos ) {
            part.setLocation(pos);
            view.setLocalTranslation(pos.toVector3f());
        }
        
        /**
         * Only this view's own viewIndex entry is removed.
         */
        public void release() {
            view.removeFromParent();
            viewIndex.remove(view, this);
        }
        
        /**
         * The shown state is read from whether the box has a parent, so repeated calls to show it
         * do nothing.
         */
        public void setShowSelection( boolean showSelection ) {
            boolean selected = selectionBox.getParent() != null;
            if( selected && showSelection ) {
                return;
            }
            if( showSelection ) {
                if( model != null ) {
                    model.attachChild(selectionBox);
                } else {
                    view.attachChild(selectionBox);
                }
            } else {
                selectionBox.removeFromParent();
            }
        }

        /**
         * Skips re-posing when the value is unchanged.
         */
        public void setMix( double mix ) {
            if( this.mix == mix ) {
                return;
            }
            this.mix = mix;
            applyChanges();
        }
        
        /**
         * For joints the position is interpolated from the joint's location to its target location
         * by mix; a mix of 0.5 gives the midpoint.
         */
        protected Vec3d getLocation() {
            if( part instanceof Joint ) {
                Joint joint = (Joint)part;               
                Vec3d loc = part.getLocation().clone();
                loc.interpolateLocal(joint.getLocation(), joint.getTargetLocation(), mix);
                return loc;
            } 
            return part.getLocation();
        }
        
        /**
         * Slerps between the resting and target orientations by mix, and normalizes to keep the
         * quaternion unit-length.
         */
        protected Quatd getOrientation() {
            if( part instanceof Joint ) {
                Joint joint = (Joint)part;               
                Quatd rot = part.getOrientation().clone();
                rot.slerpLocal(joint.getOrientation(), joint.getTargetOrientation(), mix);
                rot.normalizeLocal();
                return rot; 
            } 
            return part.getOrientation();
        }
        
        /**
         * Scale and carving are redone only when the scale changed, because carving depends on the
         * scale.
         */
        public void applyChanges() {
            view.setLocalTranslation(getLocation().toVector3f());
            view.setLocalRotation(getOrientation().toQuaternion());
            if( part.getShapeName() != null ) {
                if( model.getLocalScale().x != part.getScale() ) {
                    model.setLocalScale((float)part.getScale());
                    if( isCarved(part) ) {
                        GeomUtils.carve(model, (float)part.getScale(), (it)->true);  
                    }
                }
            }
        }
        
        /**
         * Shown in the list boxes: the name if set, else the shape's full name.
         */
        public String toString() {
            if( part.getName() != null ) {
                return part.getName();
            }
            if( part.getShapeName() != null ) {
                return part.getShapeName().getFullName();
            }
            return "Unknown";
        }
    }
    
    /**
     * Either backed by a blueprint entity, filled in by update(), or a fixed name and resource
     * used in development mode.
     */
    private class Blueprint {
        private Entity entity;
        private String name;
        private String resourceName;
        
        public Blueprint( Entity entity ) {
            this.entity = entity;
        }

        public Blueprint( String name, String resourceName ) {
            this.name = name;
            this.resourceName = resourceName;
        }
        
        public void update() {
            BlueprintInfo info = entity.get(BlueprintInfo.class);
            name = info.getName();
            ShapeInfo shape = entity.get(ShapeInfo.class);
            resourceName = shape.getShapeName(ed);    
        }
        
        public String toString() {
            return name;
        }
    }

    /**
     * Tracks the player's blueprint entities and mirrors them into blueprintList.
     */
    private class BlueprintContainer extends EntityContainer<Blueprint> {
    
        /**
         * Sorts by toString, which is the blueprint name.
         */
        private Comparator<? super Blueprint> comparator = Ordering.usingToString(); 
    
        public BlueprintContainer( EntityId player, EntityData ed ) {
            super(ed, BlueprintInfo.class, ShapeInfo.class, ObjectName.class);        
            setFilter(BlueprintInfo.parentFilter(player));
        }
    
        @Override
        protected Blueprint addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            Blueprint object = new Blueprint(e);
            updateObject(object, e);
            if( comparator != null ) {
                // binarySearch returns −(insertion)−1 when there is no match, so −3 becomes index
                // 2; an equal name inserts at the found index.
                int index = Collections.binarySearch(blueprintList, object, comparator);
                if( index < 0 ) {
                    index = -(index+1);
                }
                blueprintList.add(index, object);
            } else {            
                blueprintList.add(object);
            }                      
            return object;
        }
    
        @Override
        protected void updateObject( Blueprint object, Entity e ) {
            // Name and shape name are read again from the entity's current components.
            object.update();
        }
    
        @Override
        protected void removeObject( Blueprint object, Entity e ) {
            blueprintList.remove(object);
        }
    }
}
