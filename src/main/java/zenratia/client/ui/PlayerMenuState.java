/*
 * Keeps a player window holding one button per named submenu, where each submenu is an app state
 * that registers itself through addSubmenu. Clicking a button enables that state and disables the
 * one selected before it, so among the states this menu selects only one is enabled at a time.
 * Submenus registered before initialize are only stored, and their buttons are built once the menu
 * container exists. Enabling the menu shows the window and re-enables the last selection.
 * Disabling it hides the window and disables that selection without forgetting it.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.client.ui.assembly.AssemblyEditorState;
import zenratia.client.ui.assembly.AssemblySelectorState;
import zenratia.client.ui.bp.BlueprintEditorState;
import zenratia.client.ui.bp.BlueprintSelectorState;
import zenratia.client.ui.character.CharacterMenuState;
import zenratia.client.ui.clothing.ClothingEditorState;
import zenratia.client.ui.clothing.ClothingSelectorState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides a GuiState menu for the player.
 *
 */
public class PlayerMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    private Container window;
    private Container menu;

    private ColorRGBA selectedColor = new ColorRGBA(1, 1, 0, 1);
    private ColorRGBA unselectedColor = new ColorRGBA(1, 0, 0, 1);

    /**
     * Insertion order sets the button order. Registering an existing name again replaces its
     * Submenu but keeps its place in the order.
     */
    private Map<String, Submenu> submenus = new LinkedHashMap();
    /**
     * Filled only by updateSubmenus and used to find a button by its submenu and to recolor
     * buttons.
     */
    private Map<Submenu, ActionButton> buttonIndex = new HashMap();
    /**
     * Compared by identity against each Submenu's state, both to choose button colors and in
     * isSelected.
     */
    private AppState selectedState;

    private MapMarkerState mapMarkers;

    public PlayerMenuState() {
        setEnabled(false);
    }

    public Container getWindow() {
        return window;
    }

    /**
     * The returned Action is the same object behind the submenu's button, so running it selects
     * this submenu.
     */
    public Action addSubmenu( String name, AppState state ) {
        Submenu menu = new Submenu(name, state);
        submenus.put(name, menu);

        // Rebuilds every button, not just the new one, so order always follows the map.
        updateSubmenus();
        return menu;
    }

    public void selectSubmenu( String name ) {
        Submenu menu = submenus.get(name);
        if( menu == null ) {
            throw new IllegalArgumentException("No submenu found for:" + name);
        }
        ActionButton button = buttonIndex.get(menu);
        // Before initialize no buttons exist, so selecting does nothing and nothing is thrown.
        if( button == null ) {
            return;
        }
        // Clicking routes through Submenu.execute to setSelectedState, so a selection made in code
        // follows the same path as a user click.
        button.click();
    }

    public boolean isSelected( String name ) {
        Submenu menu = submenus.get(name);
        if( menu == null ) {
            throw new IllegalArgumentException("No submenu found for:" + name);
        }
        log.info("submenu state:" + menu.state + "  selectedState:" + selectedState);
        return menu.state == selectedState; 
    }

    protected void updateSubmenus() {
        if( menu == null ) {
            // Until initialize creates the menu container there is nothing to rebuild. initialize
            // calls this again later.
            return;
        }

        menu.clearChildren();
        for( Submenu sub : submenus.values() ) {
            ActionButton button = new ActionButton(sub);
            menu.addChild(button);
            buttonIndex.put(sub, button);
        }
    }

    protected void setSelectedState( AppState state ) {
        // Returning early keeps a reselected state from being disabled and then enabled again.
        if( selectedState == state ) {
            return;
        }
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }
        selectedState = state;

        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }

        // Every button is recolored, so the old selection goes back to the unselected color and
        // the new one turns yellow.
        updateSelectedColor();
    }

    protected void updateSelectedColor() {
        for( Map.Entry<Submenu, ActionButton> e : buttonIndex.entrySet() ) {
            if( e.getKey().state == selectedState ) {
                e.getValue().setColor(selectedColor);
            } else {
                e.getValue().setColor(unselectedColor);
            }
        }
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    protected void initialize( Application app ) {

        addChild(new MapViewState(), true);
        addChild(new JournalState(), true);
        addChild(new CharacterMenuState(), true);

        addChild(new BlueprintSelectorState(), true);
        addChild(new BlueprintEditorState(), true);

        addChild(new AssemblySelectorState(), true);
        addChild(new AssemblyEditorState(), true);

        addChild(new ClothingSelectorState(), true);
        addChild(new ClothingEditorState(), true);
        
        addChild(new PropertyManagementState(), true);

        // Racks the map markers up on the MapViewState but actually displays
        // them for all displays
        mapMarkers = new MapMarkerState();
        // Attached straight to the state manager rather than as a child of this composite, so it
        // is detached by hand in cleanup.
        getStateManager().attach(mapMarkers);

        // Unselected buttons use the default button color so grab one
        // temporarily
        unselectedColor = new Button("Test").getColor();

        this.window = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even),
                                    new ElementId("window"));
        window.addChild(new Label("Player Menu", new ElementId("window.title")));

        // The menu is created before updateSubmenus runs below, so buttons appear for submenus
        // that registered before this point.
        this.menu = window.addChild(new Container());

        updateSubmenus();
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(mapMarkers);
    }

    public void hide() {
        window.removeFromParent();
    }

    public void show() {

        // FIXME: will have to sort out keys and stuff

        float y = getState(GuiState.class).getGuiSize().y;
        // In the GUI node the y axis grows upward, so this places the window's top-left corner 50
        // units in from the left edge and the top edge of the screen.
        window.setLocalTranslation(50, y - 50, 0);

        // FIXME: will .attachChild() for now...  later will use a real hud/popup/etc.
        getState(GuiState.class).getGuiRoot().attachChild(window);
    }

    @Override
    protected void onEnable() {
        super.onEnable();

        show();

        // Reset the "enabled" state
        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        super.onDisable();

        // The selection is disabled but kept, which lets onEnable restore it.
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }

        hide();
    }

    /**
     * Pairs a button label with the app state it selects. execute calls the enclosing menu's
     * setSelectedState.
     */
    private class Submenu extends Action {
        private AppState state;

        public Submenu( String name, AppState state ) {
            super(name);
            this.state = state;
        }

        @Override
        public void execute( Button source ) {
            setSelectedState(state);
        }
    }

}
