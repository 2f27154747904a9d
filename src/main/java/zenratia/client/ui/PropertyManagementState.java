/*
 * An app state that opens a "Property Management" window listing the claims the player's avatar
 * owns, shows details for the selected one, and offers place or retrieve actions.
 * PropertyInfoContainer tracks entities that have OwnedBy, ClaimType and Name, where the owner is
 * the avatar, and mirrors them into propertyModel, which backs the ListBox. Each frame, update
 * polls the container, then the list selection, then the WatchedEntity for the selected property,
 * then the "show areas" checkbox. A selection change swaps the WatchedEntity and rebuilds the
 * detail labels and the single action button. Actions are sent to the game session as named
 * actions on the property entity. Enabling starts the container; disabling stops it and clears the
 * list and selection.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.ClaimViewState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the player menu as the "Property" submenu in initialize; the window is attached
 * only while the state is enabled.
 */
public class PropertyManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PropertyManagementState.class);

    private GameSessionState sessionState;
    private EntityData ed;

    private Container window;
    private Checkbox showClaims;
    /**
     * Versioned view of the checkbox's checked state, so update pushes a value to ClaimViewState
     * only when the box actually changes.
     */
    private VersionedReference<Boolean> visEnabled;

    private PropertyInfoContainer properties;
    /**
     * Shared list: the container callbacks write to it and the ListBox reads from it. It is
     * emptied on disable and refilled when the container restarts.
     */
    private VersionedList<PropertyInfo> propertyModel = new VersionedList<PropertyInfo>();
    private ListBox<PropertyInfo> propertyList;
    private VersionedReference<Integer> selectionRef;
    private PropertyInfo selectedProperty;
    /**
     * Watches Name, ClaimArea and ClaimType of the selected property, so placing or retrieving it
     * refreshes the details without a reselect.
     */
    private WatchedEntity watchedProperty;

    private Label propertyName;
    private Label areaLabel;
    private Label sizeLabel;

    private Label localMap;

    private Container actions;

    private HelpPopup help;

    /**
     * The state starts disabled, so attaching it does not show the window.
     */
    public PropertyManagementState() {
        setEnabled(false);
    }

    protected void showError( String error ) {
        getState(GuiState.class).showError("Property Error", error);
    }

    @Override
    protected void initialize( Application app ) {
        // Passing true makes a missing GameSessionState fail here instead of returning null.
        this.sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();

        getState(PlayerMenuState.class, true).addSubmenu("Property", this);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Property Management", new ElementId("window.title")));

        Container centered = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        Container col = centered.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));

        this.showClaims = col.addChild(new Checkbox("Show property areas"));
        this.visEnabled = showClaims.getModel().createReference();

        col.addChild(new Label("Your properties:"));
        this.propertyList = col.addChild(new ListBox(propertyModel));
        this.selectionRef = propertyList.getSelectionModel().createSelectionReference();
        // Blank last row; with FillMode.Last on this column it takes the leftover height.
        col.addChild(new Label(""));

        centered.addChild(new Panel(new ElementId("spacer")));

        col = centered.addChild(new Container());

        col.addChild(new Label("Property Details:", new ElementId("column.title.label")));

        // Each name label opens a new row, and the constraint 1 puts its value label in column 1
        // of that row.
        Container props = col.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        props.addChild(new Label("Name:", new ElementId("info.name.label")));
        this.propertyName = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);

        props.addChild(new Label("Area:", new ElementId("info.name.label")));
        this.areaLabel = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);

        props.addChild(new Label("Size:", new ElementId("info.name.label")));
        this.sizeLabel = props.addChild(new Label("Unknown", new ElementId("info.value.label")), 1);

        this.localMap = col.addChild(new Label("", new ElementId("map.label")));
        localMap.setPreferredSize(new Vector3f(384, 384, 1));

        this.actions = col.addChild(new Container());
        // selectedProperty is still null here, so this fills in the "No property selected" state.
        updateDetails();

        this.help = new HelpPopup(window, (loc)->loc, "Property");
        help.setText("Property claims allow players to protect areas",
                     "of the world that only they can edit.",
                     "",
                     "Check 'Show property areas' to toggle on",
                     "property visualization. This view will show",
                     "the color-coded claimed areas of the world.",
                     "  Red = Cannot edit",
                     "  Blue = Can edit",
                     "",
                     "Select a property to view its details",
                     "and manage it.",
                     "",
                     "Click 'Place Property' to equip the",
                     "property marker for placement in the world.",
                     "",
                     "If the property is already placed in the",
                     "world then clicking 'Retrieve Property'",
                     "will remove it and get it ready for placing",
                     "somewhere else.");

        // The container is created here but does not populate propertyModel until start() in
        // onEnable.
        this.properties = new PropertyInfoContainer(getState(AvatarState.class).getAvatarId(), ed);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Positioned before attaching, so the first frame is not drawn at the origin.
        updateDialogPosition();
        getState(GuiState.class, true).getGuiRoot().attachChild(window);

        // If this changes the box, the next update pushes the same value back to ClaimViewState.
        showClaims.setChecked(getState(ClaimViewState.class).isEnabled());

        help.attach();
        // Starting the container runs addObject for each matching entity, which fills the list.
        this.properties.start();
    }

    @Override
    public void update( float tpf ) {
        // Applied first, so add, update and remove edit propertyModel before the selection is
        // read.
        this.properties.update();

        if( selectionRef.update() ) {
            // getSelectedItem maps the selected index to the model item and gives null when
            // nothing is selected.
            setSelectedProperty(propertyList.getSelectedItem());
        }

        // applyChanges is true when a watched component changes, for example when ClaimArea
        // appears after placement.
        if( watchedProperty != null && watchedProperty.applyChanges() ) {
            updateDetails();
        }

        // Repeated every frame because the window's size changes as details and buttons change.
        updateDialogPosition();

        if( visEnabled.update() ) {
            getState(ClaimViewState.class).setEnabled(visEnabled.get());
        }
    }

    @Override
    protected void onDisable() {
        help.detach();
        window.removeFromParent();
        this.properties.stop();
        // Emptied here because start() in onEnable adds every matching entity again.
        this.propertyModel.clear();
        setSelectedProperty(null);
        // Clearing the selection keeps a stale index from pointing into the refilled list.
        propertyList.getSelectionModel().clear();
    }

    protected void updateDialogPosition() {
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = window.getSize();
        // The top edge sits at mid-screen unless the window is too tall. Example on a 1280x720
        // screen: a 300-tall window gives max(360, 336) = 360, and a 500-tall one gives max(360,
        // 536) = 536, which keeps the bottom edge 36 above the screen bottom.
        float y = Math.max(screen.y * 0.5f, pref.y + screen.y * 0.05f);
        // x is 5% of the width (64 at 1280); z of 10 places it in front of GUI elements at lower
        // z.
        window.setLocalTranslation( screen.x * 0.05f, y, 10);
    }

    protected void setSelectedProperty( PropertyInfo info ) {
        // PropertyInfo does not override equals, so this compares identity.
        if( Objects.equals(selectedProperty, info) ) {
            // No change
            return;
        }

        this.selectedProperty = info;
        if( watchedProperty != null ) {
            // The old watch is released before another is created.
            watchedProperty.release();
        }
        if( info != null ) {
            this.watchedProperty = ed.watchEntity(info.entity.getId(), Name.class, ClaimArea.class, ClaimType.class);
        }

        updateDetails();
    }

    protected void updateDetails() {
        log.info("updateDetails()");
        // Cleared first so exactly one action button is shown after the rebuild.
        actions.clearChildren();
        if( selectedProperty == null ) {
            areaLabel.setText("");
            sizeLabel.setText("");
            propertyName.setText("");
            localMap.setText("< No property selected. >");
            return;
        }

        propertyName.setText(selectedProperty.name);

        ClaimType type = watchedProperty.get(ClaimType.class);
        // Example: getMaxArea of 256 gives "256"; a missing ClaimType gives "Unknown".
        String max = type == null ? "Unknown" : String.valueOf(type.getMaxArea());
        ClaimArea area = watchedProperty == null ? null : watchedProperty.get(ClaimArea.class);
        // No ClaimArea means the property is not in the world, so only placing is offered.
        if( area == null ) {
            areaLabel.setText("?/" + max + " sq. meters");
            sizeLabel.setText("Unknown");
            localMap.setText("< Property not placed. >");

            // CallMethodAction calls placeProperty on this state by name, so renaming that method
            // breaks this button.
            actions.addChild(new ActionButton(new CallMethodAction(this, "placeProperty")));
        } else {
            // Example: area 64 with max 256 reads "64/256 sq. meters", and sizes 8 and 8 read "8 x
            // 8 sq. meters".
            areaLabel.setText(area.getArea() + "/" + max + " sq. meters");
            sizeLabel.setText(area.getSizeX() + " x " + area.getSizeZ() + " sq. meters");
            localMap.setText("< Map feature not yet implemented >");

            actions.addChild(new ActionButton(new CallMethodAction(this, "retrieveProperty")));
        }
    }

    protected void placeProperty() {
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }
        // Read directly from EntityData rather than the watched entity, in case the details are
        // out of date.
        ClaimArea area = ed.getComponent(info.entity.getId(), ClaimArea.class);
        if( area != null ) {
            showError("Property already placed.");
            return;
        }
        // After asking the session to prepare placement, it turns on claim visualization and
        // closes the player menu so placement happens in the world.
        sessionState.getGameSession().runAction(info.entity.getId(), "prepareToPlace");
        getState(ClaimViewState.class).setEnabled(true);
        getState(GameSessionState.class).closePlayerMenu();
    }

    protected void retrieveProperty() {
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }

        // Only "Yes" runs doRetrieveProperty; "No" and "Cancel" just close the dialog.
        getState(OptionPanelState.class).show("Retrieve Property?",
                                                                  "Really remove property:\"" + info.name + "\"\nfrom the world?",
                                                                  new CallMethodAction("Yes", this, "doRetrieveProperty"),
                                                                  new EmptyAction("No"),
                                                                  new EmptyAction("Cancel"));
    }

    protected void doRetrieveProperty() {
        // Read again because the selection can change while the confirmation is open.
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError("No property selected.");
            return;
        }
        ClaimArea area = ed.getComponent(info.entity.getId(), ClaimArea.class);
        if( area == null ) {
            showError("Property is not placed.");
            return;
        }
        sessionState.getGameSession().runAction(info.entity.getId(), "retrieve");
    }

    /**
     * List row for one property entity. name is filled only by update(), and toString supplies the
     * row text.
     */
    private class PropertyInfo {
        private Entity entity;
        private String name;

        public PropertyInfo( Entity entity ) {
            this.entity = entity;
        }

        public void update() {
            Name n = entity.get(Name.class);
            this.name = n == null ? "Unknown" : n.getName();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class PropertyInfoContainer extends EntityContainer<PropertyInfo> {

        public PropertyInfoContainer( EntityId player, EntityData ed ) {
            super(ed, OwnedBy.class, ClaimType.class, Name.class);
            // Matches entities whose OwnedBy "owner" field equals the avatar id; they must also
            // have ClaimType and Name to enter the set.
            ComponentFilter<OwnedBy> filter = Filters.fieldEquals(OwnedBy.class, "owner", player);
            setFilter(filter);
        }

        @Override
        protected PropertyInfo addObject( Entity e ) {
            PropertyInfo object = new PropertyInfo(e);
            // The name is filled before the row is added, so it never first shows as null.
            updateObject(object, e);

            propertyModel.add(object);

            return object;
        }

        @Override
        protected void updateObject( PropertyInfo object, Entity e ) {
            object.update();
            // The list box redraws its rows only when the model's version changes
            propertyModel.incrementVersion();
        }

        @Override
        protected void removeObject( PropertyInfo object, Entity e ) {
            // The row is removed from the list when the entity stops matching the filter or loses
            // a required component.
            propertyModel.remove(object);
        }
    }
}
