/*
 * initialize builds the window once from the key table, and the same window is reused on every
 * opening. onEnable centers it and shows it as a modal popup over a half-transparent black
 * backdrop, and onDisable closes it. Close triggers the session's return-to-game transition
 * instead of disabling this state directly.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;

import zenratia.client.GameSessionState;

/**
 *  The in-game help window (F1): the keys and controls of the game.  Enabled by
 *  the session's "Help" UI state; Close (or F1 again) goes back to the game.
 */
public class HelpMenuState extends BaseAppState {

    /**
     * Pairs are stored flat, with the key text at each even index and its description at the next
     * index. The length must stay even.
     */
    private static final String[] KEYS = {
        "W, A, S, D", "Move",
        "Mouse", "Look around",
        "Space", "Jump",
        "Ctrl", "Run fast",
        "Esc", "Game menu",
        "Tab", "Player menu (inventory, map, journal, character...)",
        "I", "Inventory",
        "M", "Map (mouse wheel zooms)",
        "J", "Journal",
        "E", "Select a block type",
        "Enter", "Chat",
        "F5", "Third person view",
        "F1", "This help"
    };

    private Container window;

    public HelpMenuState() {
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("popup"));
        window.addChild(new Label("Help", new ElementId("window.title")));
        Container keys = window.addChild(new Container());
        // The one-argument addChild starts a new row with the key, and column 1 puts the
        // description beside it.
        for( int i = 0; i < KEYS.length; i += 2 ) {
            keys.addChild(new Label(KEYS[i]));
            keys.addChild(new Label(KEYS[i + 1]), 1);
        }
        Button close = window.addChild(new Button("Close"));
        close.addClickCommands(source -> getState(GameSessionState.class)
                                            .trigger(GameSessionState.T_RETURN_TO_GAME));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centering runs before showing, so the window uses the current GUI size each time it
        // opens.
        GuiGlobals.getInstance().getPopupState().centerInGui(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getPopupState().closePopup(window);
    }
}
