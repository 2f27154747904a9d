/*
 * Builds the character screen. It shows a 3D stage with a clone of the player's model standing on
 * one grass block, which pan and crane input rotate. Beside it sits a GUI sidebar that lists the
 * clothing the player owns, the clothing the player wears, and skin and hair colour pickers. Two
 * entity containers keep the two lists in step with entity data; they are started in onEnable,
 * polled in update and stopped in onDisable. The buttons change nothing locally: wear, remove and
 * colour edits are sent as actions on the game session. The results come back through the
 * containers and the watched character entity.
 */
package zenratia.client.ui.character;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.character.BodyConfig;
import zenratia.character.BodyConfigIndex;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.clothing.ClothingItem;
import zenratia.client.view.ModelViewState;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterMenuState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(CharacterMenuState.class);

    /**
     * These are fallback colours for when the player has no Race or no matching body config;
     * whichever default is chosen is the colour that the picker's reset restores.
     */
    public static final ColorRGBA DEFAULT_HAIR_COLOR = new ColorRGBA(76f / 255f,
                                                                     22f / 255f,
                                                                     9f / 255f,
                                                                     1);

    public static final ColorRGBA DEFAULT_SKIN_COLOR = new ColorRGBA(161f / 255f,
                                                                     121f / 255f,
                                                                     72f / 255f,
                                                                     1);


    private GameSessionState sessionState;
    private EntityData ed;
    /**
     * The avatar entity is the filter target for both clothing containers and the entity that
     * receives the colour actions.
     */
    private EntityId player;

    private Node rootNode = new Node("character");
    private Spatial background;
    /**
     * The view is orbited by rotating this scaled node, which holds the avatar and the ground,
     * rather than by moving a camera.
     */
    private Node platform = new Node("platform");
    private Vector2f screenSize = new Vector2f();
    /**
     * Set to half the GUI size; updateRotation places the platform here.
     */
    private Vector2f center = new Vector2f();
    private Node avatar = new Node("character");
    private InputHandler inputHandler = new InputHandler();

    /**
     * Yaw is in radians, wrapped by InputHandler into [0, 2π), and starts at 45°.
     */
    private float yaw = FastMath.QUARTER_PI;
    /**
     * Pitch is about 22° to start and is clamped to the 0° to 81° range below.
     */
    private float pitch = 0.39f;
    private float minPitch = FastMath.DEG_TO_RAD * 0;
    private float maxPitch = FastMath.DEG_TO_RAD * 81;

    private float yOffset = -200;

    private GeometryFactory geomFactory;
    /**
     * A single cell, holding the one grass block under the avatar.
     */
    private CellArray groundCells = new CellArray(1, 1, 1);

    private Container sidebar;

    private AvailableClothingContainer availableClothes;
    private Container selectionWindow;

    /**
     * The ListBox shows this list directly; AvailableClothingContainer inserts each item at its
     * sorted position, so the list needs no later sort.
     */
    private VersionedList<ClothingItem> designList = new VersionedList();
    private ListBox<ClothingItem> designs;
    private ActionButton doWear;

    private WornClothingContainer wornClothes;
    private Container wearingWindow;
    private VersionedList<ClothingItem> wearingList = new VersionedList();
    private ListBox<ClothingItem> wearing;
    private ActionButton doRemove;
    /**
     * The worn-container callbacks set this and update consumes it, so several changes in one
     * frame still cost only one sort.
     */
    private boolean resortWearing = false;

    private Container appearanceWindow;

    /**
     * This is non-null only between onEnable and onDisable.
     */
    private WatchedEntity characterEntity;

    private ColorPicker skinPicker;
    private ColorPicker hairPicker;

    public CharacterMenuState() {
        this(false);
    }

    /**
     * The no-argument constructor starts disabled, so the screen appears only once something
     * enables it, such as the player menu.
     */
    public CharacterMenuState(boolean enabled) {
        setEnabled(enabled);
    }



    /**
     *  This is the callback used by the GUI system.
     */
    protected void wear() {
        // Get the actual selected item
        ClothingItem item = designs.getSelectedItem();
        log.info("wear():" + item);
        // With nothing selected, no action is sent.
        if( item == null )
            return;

        // The item moves to the Wearing list only when a WornBy targeting the player arrives
        // through wornClothes, not as a result of this call.
        sessionState.getGameSession().runAction(item.getId(), "Wear");
    }

    /**
     *  This is the callback used by the GUI system.
     */
    protected void unwear() {
        log.info("unwear()");

        // Get the actual selected item
        ClothingItem item = wearing.getSelectedItem();
        log.info("unwear():" + item);
        if( item == null )
            return;

        // The item leaves wearingList once its WornBy no longer targets the player.
        sessionState.getGameSession().runAction(item.getId(), "Remove");
    }

    @Override
    protected void initialize(Application app) {
        // The state registers as a submenu only when a PlayerMenuState is attached.
        if( getState(PlayerMenuState.class) != null ) {
            // Register ourselves with the menu
            getState(PlayerMenuState.class, true)
                   .addSubmenu("Character", this);
        }

        // The getState(..., true) calls fail at once if the required state is not attached.
        this.sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.player = sessionState.getGameSession().getAvatar();
        this.geomFactory = getState(GameSessionState.class, true).getGeometryFactory();

        // Go ahead and set up the clothing trackers
        availableClothes = new AvailableClothingContainer(player, ed);
        // Both containers are built here but are not started until onEnable.
        wornClothes = new WornClothingContainer(player, ed);

        // Save some size info for later
        screenSize.set(getState(PerspectiveGuiState.class, true).getGuiSize());
        // For example, a 1280x720 GUI gives a center of (640, 360).
        center.set(screenSize).multLocal(0.5f);
        log.info("center:" + center);

        // Prepare our input mapping
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // Defaults are applied before the listener is registered, and they fill only functions
        // that have no mapping.
        CharacterFunctions.initializeDefaultMappings(inputMapper);

        // The listener is called only while the Character group is active, which onEnable
        // arranges.
        inputMapper.addAnalogListener(inputHandler, 
                                      CharacterFunctions.F_PAN,
                                      CharacterFunctions.F_CRANE,
                                      CharacterFunctions.F_ZOOM);

        this.sidebar = new Container();

        // FIXME: compact this into something more generic
        float minWidth = 300;
        this.selectionWindow = sidebar.addChild(new Container(new ElementId("window")));
        selectionWindow.setInsets(new Insets3f(0, 0, 20, 0));
        Label label = selectionWindow.addChild(new Label("Clothing Selector", new ElementId("window.title")));
        Vector3f pref = label.getPreferredSize();
        // This widens the title to at least 300 so the sidebar cannot shrink to a narrow list: a
        // preferred width of 180 becomes 300, while 350 stays 350.
        pref.x = Math.max(minWidth, pref.x);
        label.setPreferredSize(pref);
        this.designs = selectionWindow.addChild(new ListBox(designList));
        Container buttons = selectionWindow.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction finds wear() by its name string, so renaming the method breaks this
        // button.
        doWear = buttons.addChild(new ActionButton(new CallMethodAction("Wear", this, "wear")));

        this.wearingWindow = sidebar.addChild(new Container(new ElementId("window")));
        wearingWindow.addChild(new Label("Wearing", new ElementId("window.title")));
        this.wearing = wearingWindow.addChild(new ListBox(wearingList));
        buttons = wearingWindow.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // This calls unwear() by name, in the same way.
        doRemove = buttons.addChild(new ActionButton(new CallMethodAction("Remove", this, "unwear")));


        this.appearanceWindow = sidebar.addChild(new Container(new ElementId("window")));
        appearanceWindow.addChild(new Label("Appearance", new ElementId("window.title")));

        // Body configs resolve their text ids through the data session and are looked up below by
        // the race's type name.
        BodyConfigIndex configs = BodyConfigIndex.create((id)->sessionState.getDataSession().getText(id));
        Race race = ed.getComponent(player, Race.class);

        ColorRGBA defaultSkin = DEFAULT_SKIN_COLOR;
        ColorRGBA defaultHair = DEFAULT_HAIR_COLOR;
 
        // The first config for the race supplies the default colours; with no Race, or no config
        // for it, the built-in defaults stay.
        BodyConfig config = race == null ? null : configs.getFirst(race.getTypeName(ed));
        if( config != null ) {
            defaultSkin = config.getSkinColor();
            defaultHair = config.getHairColor();
        } 

        Container props = appearanceWindow.addChild(new Container());
        props.addChild(new Label("Skin:"));
        // The callback only sends setSkinColor; the swatch itself changes when the new SkinColor
        // comes back through characterEntity.
        skinPicker = new ColorPicker(defaultSkin, 
            (color)->sessionState.getGameSession().runAction(player, "setSkinColor", new SkinColor(color)));  
        // A single int places the child in that column of the row the label started, so label,
        // swatch and reset button sit on one row.
        props.addChild(skinPicker.button, 1);
        // The reset button calls the picker's reset() method
        props.addChild(new ActionButton(new CallMethodAction(skinPicker, "reset")), 2);
        props.addChild(new Label("Hair:"));
        hairPicker = new ColorPicker(defaultHair, 
            (color)->sessionState.getGameSession().runAction(player, "setHairColor", new HairColor(color)));  
        props.addChild(hairPicker.button, 1);
        props.addChild(new ActionButton(new CallMethodAction(hairPicker, "reset")), 2);

        background = getState(PerspectiveGuiState.class).createVignette();
        rootNode.attachChild(background);
        rootNode.attachChild(platform);

        float percent = 0.8f;
        // Half of 80% of the screen height, so 720 pixels gives a scale of 288 GUI pixels per
        // platform unit.
        float scale = screenSize.y * percent * 0.5f;
        platform.setLocalScale(scale);

        // Offset the avatar a little bit down
        yOffset = -0.9f;
        // Lowering the avatar 0.9 units puts its feet below the screen center, so the model sits
        // around the middle.
        avatar.move(0, yOffset, 0);

        platform.attachChild(avatar);

        int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
        // Side mask 16: only the top face
        int topsOnly = MaskUtils.setSideMask(grass, 16);

        // A single grass block placed just below the avatar's feet
        groundCells.clear(topsOnly);
        Node ground = new Node("ground");
        // The first move centres the block in x and z and drops it by its height so its top face
        // lies at y=0; the second move matches the avatar's offset. For 1x1x1 cells the total move
        // is (-0.5, -1.9, -0.5), which puts the top at -0.9.
        ground.move(-groundCells.getSizeX() * 0.5f, -groundCells.getSizeY(), -groundCells.getSizeZ() * 0.5f);
        ground.move(0, yOffset, 0);
        // Every cell gets the same direct-sun light value, so the block is lit evenly.
        geomFactory.generateBlocks(ground, groundCells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        platform.attachChild(ground);
    } 

    @Override
    protected void cleanup(Application app) {

        // Release our input mapping   
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
         
        // This undoes the listener registration made in initialize.
        inputMapper.removeAnalogListener(inputHandler, 
                                         CharacterFunctions.F_PAN,
                                         CharacterFunctions.F_CRANE,
                                         CharacterFunctions.F_ZOOM);

    }
 
    @Override
    protected void onEnable() { 

        // Load up our data 
        this.characterEntity = ed.watchEntity(player, SkinColor.class, HairColor.class);
        // The pickers are synced with the current colours before the GUI is shown.
        resetAppearanceColors();
 
        availableClothes.start();
        wornClothes.start();

        // Activate our input mappings (but only ours)
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Only this group is activated; other input groups are left as they are.
        inputMapper.activateGroup(CharacterFunctions.GROUP_CHARACTER);

        // Attach the character stage
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);  
        log.info("world bound:" + avatar.getWorldBound());

        // Initialize the sidebar
        getState(GuiState.class, true).getGuiRoot().attachChild(sidebar);
        updateLayout();

        // The model is rebuilt on every enable, so it reflects the avatar as it is now.
        resetModel();
    }

    protected void resetModel() {
        log.info("resetModel()");

        // Load up a basic model for the character...
        Spatial model = getState(ModelViewState.class).getModel(player).clone(false);
        model.setLocalTranslation(0, 0, 0);
        model.setLocalRotation(new Quaternion());
        avatar.detachAllChildren();
        avatar.attachChild(model);
        updateRotation();
    }

    protected void updateLayout() {
        // The sidebar's right edge sits at 95% of the width and its top at 95% of the height; with
        // a 1280x720 GUI and a preferred width of 320, the translation is (896, 684).
        float x = screenSize.x * 0.95f;
        float y = screenSize.y * 0.95f;

        Vector3f pref = sidebar.getPreferredSize();
        sidebar.setLocalTranslation(x - pref.x, y, 0);
    }
    
    private int updateFrames = -1;

    @Override
    public void update(float tpf) {

        // A container's update reports changes; the lists' sizes change the sidebar's preferred
        // size, so its position is recomputed.
        if( availableClothes.update() ) {
            updateLayout();
        }
        if( wornClothes.update() ) {
            updateLayout();
        }
        if( resortWearing ) {
            resortWearing();
        }
        
        // When either colour component changes, the pickers resync with it.
        if( characterEntity.applyChanges() ) {
            resetAppearanceColors();
        }

        // The pickers forward any chooser edits as actions here.
        skinPicker.update();
        hairPicker.update();
    }
 
    @Override
    protected void onDisable() { 

        // Releasing the watch stops its updates; the null field marks the state as disabled.
        this.characterEntity.release();
        characterEntity = null;
 
        // Deactivate our input mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(CharacterFunctions.GROUP_CHARACTER);
        
        // Remove the character stage
        rootNode.removeFromParent();

        // Remove our GUI
        sidebar.removeFromParent();

        availableClothes.stop();
        wornClothes.stop();
    }

    protected void updateRotation() {
        // Compute the platform rotation 
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);

        // Position is reapplied on every call, along with the rotation.
        platform.setLocalTranslation(center.x, center.y, 0);
    }

    protected void resetAppearanceColors() {
        // A missing colour component makes the picker reset, which sends the default colour back
        // as an action.
        SkinColor skin = characterEntity.get(SkinColor.class);
        skinPicker.updateSelectedColor(skin == null ? null : skin.getColor());
        HairColor hair = characterEntity.get(HairColor.class);
        hairPicker.updateSelectedColor(hair == null ? null : hair.getColor());
    }
    
    protected void resortWearing() {
        // The flag is cleared before sorting, so a change flagged during the sort is handled next
        // frame.
        resortWearing = false;
        // Sorts in place by layer, then by entity id.
        Collections.sort(wearingList, wornClothes.comparator);
    }

    /**
     * Returns the panel's position in popup GUI coordinates, moved left if the popup would cross
     * the right edge: with a 1280 GUI width, x 1100 and a popup width of 300, x becomes 980.
     */
    protected Vector3f getTopLeft( Panel panel, Panel popup ) {
        Vector3f pos = panel.getWorldTranslation().clone();
        log.info("getTopLeft() world:" + pos);
        pos = GuiGlobals.getInstance().getPopupState().screenToGui(pos);
        Vector2f guiSize = GuiGlobals.getInstance().getPopupState().getGuiSize();
        Vector3f size = popup.getSize();
        // A zero size means the popup has never been laid out, so its preferred size is used.
        if( size.x == 0 ) {
            size = popup.getPreferredSize();
        } 
        log.info("scaled:" + pos + "  guiSize:" + guiSize + "  size:" + size);
        if( pos.x + size.x > guiSize.x ) {
            pos.x = guiSize.x - size.x; 
            log.info("Adjusted x to:" + pos.x);
        }
        return pos;
    }

    /**
     *  Listens to the input mapping and causes changes to our
     *  character stage.   
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {
        
        public void valueChanged(FunctionId func, InputState value, double tpf) {
        }

        public void valueActive( FunctionId func, double value, double tpf ) {
            // The sign is inverted, so a positive value (D) lowers yaw; scaling by tpf makes the
            // value a rate in radians per second, so 1 at a tpf of 0.016 moves yaw by -0.016.
            if( func == CharacterFunctions.F_PAN ) {
                yaw += -value * tpf;
                // A single 2π step is enough to wrap yaw as long as one frame's change stays under
                // 2π.
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
 
                updateRotation();
                return;
            } else if( func == CharacterFunctions.F_CRANE ) {
                // Positive input (W) raises the pitch; it is clamped rather than wrapped.
                pitch += value * tpf;
                if( pitch < minPitch )
                    pitch = minPitch;
                else if( pitch > maxPitch )
                    pitch = maxPitch;
 
                updateRotation();
                return;
            }

            // Not handled
            log.info("unhandled id:" + func);
        }
    }
    
    private class AvailableClothingContainer extends EntityContainer<ClothingItem> {   
        /**
         * Orders items by their toString text; the binary-search insertion in addObject depends on
         * designList already being in this order.
         */
        private Comparator<? super ClothingItem> comparator = Ordering.usingToString(); 
        
        public AvailableClothingContainer( EntityId player, EntityData ed ) { 
            super(ed, ClothingInfo.class, ShapeInfo.class, ObjectName.class);

            // Keeps only clothing whose ClothingInfo parent is the player.
            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals(ClothingInfo.class, "parent", player);
            setFilter(filter);
        }

        @Override         
        protected ClothingItem addObject( Entity e ) {
            log.info("AvailableClothingContainer.addObject(" + e + ")");
            ClothingItem object = new ClothingItem(e);
            // The item is filled from entity data before its position is searched, so the ordering
            // sees its updated state.
            updateObject(object, e);
            if( comparator != null ) {
                int index = Collections.binarySearch(designList, object, comparator);
                if( index < 0 ) {
                    // A miss returns -(insertion point) - 1, so -3 becomes index 2; a match
                    // inserts at the index it found.
                    index = -(index+1);
                }
                designList.add(index, object);
            } else {
                designList.add(object);
            }
            return object;
        }

        @Override
        protected void updateObject( ClothingItem object, Entity e ) {
            log.info("AvailableClothingContainer.updateObject(" + e + ")");
            object.update(ed);
        }
        
        @Override
        protected void removeObject( ClothingItem object, Entity e ) {
            log.info("AvailableClothingContainer.removeObject(" + e + ")");
            // Removal matches the same ClothingItem object returned from addObject.
            designList.remove(object);
        }     
    }

    private class LayerSorter implements Comparator<ClothingItem> {
 
        @Override
        public int compare( ClothingItem item1, ClothingItem item2 ) {
            // The same reference short-circuits to equal.
            if( item1 == item2 ) return 0;

            int layer1 = item1.getLayer();
            int layer2 = item2.getLayer();

            // Lower layers sort first.
            int result = Integer.compare(layer1, layer2);
            if( result != 0 ) {
                return result;
            } 

            // Else use the EntityId just to have guaranteed repeatability
            return Long.compare(item1.getId().getId(), item2.getId().getId());
        }
    }

    /**
     *  Tracks the clothing currently worn by the player.
     */
    private class WornClothingContainer extends EntityContainer<ClothingItem> {   
        private Comparator<? super ClothingItem> comparator = new LayerSorter(); 
        
        public WornClothingContainer( EntityId player, EntityData ed ) {
            super(ed, WornBy.class, ClothingInfo.class, ShapeInfo.class, ObjectName.class);

            // Keeps only items whose WornBy target is the player.
            ComponentFilter<WornBy> filter = Filters.fieldEquals(WornBy.class, "target", player);
            setFilter(filter);
        }

        @Override   
        protected ClothingItem addObject( Entity e ) {
            log.info("WornClothingContainer.addObject(" + e + ")");
            ClothingItem object = new ClothingItem(e);
            updateObject(object, e);
            // Appended unsorted; update sorts the list by layer through the flag.
            wearingList.add(object);
            resortWearing = true;
            return object;
        }

        @Override
        protected void updateObject( ClothingItem object, Entity e ) {
            log.info("WornClothingContainer.updateObject(" + e + ")");
            // The WornBy from before the update is compared with the one after it.
            WornBy original = object.getWornBy();
            object.update(ed);
            if( !Objects.equals(original, object.getWornBy()) ) {
                // That means something has changed order/layer 
                resortWearing = true;
            }
        }
        
        @Override
        protected void removeObject( ClothingItem object, Entity e ) {
            log.info("WornClothingContainer.removeObject(" + e + ")");
            resortWearing = true;
            wearingList.remove(object);
        } 
    }
 
    /**
     * A swatch button that opens a popup ColorChooser. The swatch shows `color`, which is always
     * changed in place with set and never replaced. Chooser edits reach the callback only when
     * update() is polled.
     */
    private class ColorPicker {
        /**
         * Package-visible so the enclosing state can add the button to its layout.
         */
        ActionButton button;
        private Container popup;
        private ColorChooser chooser;
        private VersionedReference<ColorRGBA> colorRef;

        private ColorRGBA defaultColor;
        private ColorRGBA color = new ColorRGBA();
        private QuadBackgroundComponent colorBackground;
        private Consumer<ColorRGBA> callback;

        public ColorPicker( ColorRGBA defaultColor, Consumer<ColorRGBA> callback ) {
            this.defaultColor = defaultColor;
            this.callback = callback;
            // set copies the values, so later edits to `color` leave defaultColor alone.
            this.color.set(defaultColor);

            ElementId baseId = new ElementId("form");
            popup = new Container(baseId.child("popup"));
            chooser = popup.addChild(new ColorChooser(baseId.child("colorChooser")));
            Container buttons = new Container(new SpringGridLayout(Axis.X, Axis.Y, 
                                                                   FillMode.First, FillMode.None));
            popup.addChild(buttons);
            // The empty label takes the first column, which FillMode.First stretches, pushing Ok
            // to the right.
            buttons.addChild(new Label(""));
            buttons.addChild(new ActionButton(new CallMethodAction("Ok", this, "closePopup")));

            // The reference's update() returns true after the chooser's model has changed since
            // the last check.
            colorRef = chooser.getModel().createReference();

            button = new ActionButton(new CallMethodAction("", this, "openPopup"),
                                      baseId.child("value.color.button"));
            colorBackground = new QuadBackgroundComponent(color);
            button.setBackground(colorBackground);
        }

        /**
         *  Resets our color back to the default color and sends the
         *  callback.
         */
        public void reset() {
            this.color.set(defaultColor);
            // Reset both changes the swatch and sends the default through the callback.
            callback.accept(color);
        }
       
        public void update() { 
            if( colorRef.update() ) {
                callback.accept(colorRef.get());
            }
        }        

        public void updateSelectedColor( ColorRGBA color ) {
            // A null colour falls back to reset, so the default is also sent out.
            if( color == null ) {
                reset();
                return;
            }
            // Only the local swatch changes here; no callback runs.
            this.color.set(color);    
        }

        public void openPopup() {
            Vector3f pos = getTopLeft(button, popup);

            popup.setLocalTranslation(pos); 
            // The chooser opens on the colour the swatch currently shows.
            chooser.setColor(color);
 
            GuiGlobals.getInstance().getPopupState().showPopup(popup);
        }

        public void closePopup() {
            // Closing only detaches the popup; chosen colours were already sent from update.
            popup.removeFromParent();
        }
    } 
}
