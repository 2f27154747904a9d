/*
 * Shows the main window: one button per menu action, plus a host and port row for connecting to a
 * server. Each button calls the method of the same name on this state through CallMethodAction, so
 * an action string must match a protected method name. Single player, continue and host hand a
 * callback to WorldListState, which calls it with the chosen WorldManager. Starting a game hides
 * the menu, and a failed start enables it again with an error message. The button list is rebuilt
 * from the "lastGame" value each time the menu is enabled.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The first screen: start or continue a single player game, host a game, connect
 *  to a server, open the settings or exit.  It hides while a session or the host
 *  runs and comes back when they end.
 */
public class MainMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MainMenuState.class);

    /**
     * Also fills the port field.
     */
    public static final int DEFAULT_PORT = 4234;

    /**
     * Set in initialize, which BaseAppState runs before the first onEnable that reads it.
     */
    private ConfigurationState config;
    private Container window;
    private Container buttons;
    private TextField host;
    private TextField port;

    public MainMenuState() {
    }

    /**
     *  The last single player game stored by the configuration, or null.
     */
    static GameInfo getLastGame( ConfigurationState config ) {
        Object value = config.get("lastGame");
        // Null when the key is absent or the stored value is not a GameInfo.
        return value instanceof GameInfo ? (GameInfo)value : null;
    }

    /**
     *  The methods the menu offers as buttons, in order.  "Continue" is only offered
     *  when there is a last game.
     */
    static List<String> getMenuActions( ConfigurationState config ) {
        // With a last game the list is singlePlayer, continueLastGame, hostGame, settings, exit.
        // Without one it has four entries.
        List<String> result = new ArrayList<>();
        result.add("singlePlayer");
        if( getLastGame(config) != null ) {
            result.add("continueLastGame");
        }
        result.add("hostGame");
        result.add("settings");
        result.add("exit");
        return result;
    }

    protected void singlePlayer() {
        getState(WorldListState.class, true).selectWorld("Single Player", world -> {
            // The last game is only passed on for its own world
            GameInfo last = getLastGame(config);
            // Example: the last game was in world folder A and the user picks B, so the game
            // starts with null and is a fresh game.
            if( last != null && !Objects.equals(last.getWorldDir(), world.getInfo().getDirectory()) ) {
                last = null;
            }
            startSinglePlayer(world, last);
        });
    }

    protected void continueLastGame() {
        GameInfo last = getLastGame(config);
        // Returns quietly if the value vanished after the buttons were built.
        if( last == null ) {
            return;
        }
        // Loads the world by its stored folder, then starts with the full last game.
        getState(WorldListState.class, true).loadWorld(last.getWorldDir(), world -> startSinglePlayer(world, last));
    }

    protected void startSinglePlayer( WorldManager world, GameInfo lastGame ) {
        // The menu is hidden before the start, so the catch must enable it again. String.valueOf
        // turns a null message into the text "null".
        setEnabled(false);
        try {
            getState(NetworkState.class, true).startSinglePlayer(world, lastGame);
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            setEnabled(true);
            getState(GuiState.class, true).showError("Error Starting Game", String.valueOf(e.getMessage()));
        }
    }

    protected void hostGame() {
        getState(WorldListState.class, true).selectWorld("Host a Game", world -> {
            // Hosting leaves the menu hidden; enabling it again is up to whoever ends the host
            // setup.
            setEnabled(false);
            getState(HostSetupState.class, true).setupHosting(world);
        });
    }

    protected void connect() {
        // Blank input after trimming fails the check below.
        String hostName = host.getText().trim();
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.getText().trim());
        } catch( NumberFormatException e ) {
            // -1 makes the range check reject unparsable input. For example, "42a" becomes -1,
            // while "65536" parses but exceeds 65535.
            portNumber = -1;
        }
        if( hostName.isEmpty() || portNumber < 1 || portNumber > 65535 ) {
            getState(GuiState.class, true).showError("Bad Address", "Please specify a host and a port number\nbetween 1 and 65535");
            return;
        }
        setEnabled(false);
        try {
            getState(NetworkState.class, true).connect(hostName, portNumber,
                    loggedIn -> log.info("Login to " + hostName + ":" + loggedIn));
        } catch( RuntimeException e ) {
            log.error("Error connecting to:" + hostName, e);
            setEnabled(true);
            getState(GuiState.class, true).showError("Error Connecting", String.valueOf(e.getMessage()));
        }
    }

    protected void settings() {
        GameSettingsState settings = getState(GameSettingsState.class, true);
        // The settings window is centered before it is enabled.
        settings.setCentered(true);
        settings.setEnabled(true);
    }

    protected void exit() {
        getApplication().stop();
    }

    @Override
    public void stateAttached( AppStateManager stateManager ) {
        // The three screens attached here are detached again in cleanup.
        super.stateAttached(stateManager);
        // The screens the menu leads to, attached now so they are initialized before the
        // menu shows and takes a click
        stateManager.attachAll(new WorldListState(), new CreateWorldState(), new HostSetupState());
    }

    @Override
    protected void initialize( Application app ) {
        this.config = getState(ConfigurationState.class, true);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Zenratia", new ElementId("window.title")));
        // Left empty here and filled in onEnable.
        buttons = window.addChild(new Container());

        window.addChild(new Label("Connect to a Server:"));
        Container address = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        address.addChild(new Label("Host:"));
        host = address.addChild(new TextField("localhost"));
        host.setPreferredWidth(200);
        address.addChild(new Label("Port:"));
        port = address.addChild(new TextField(String.valueOf(DEFAULT_PORT)));
        port.setPreferredWidth(60);
        // The connect button sits outside buttons, so clearChildren in onEnable never removes it.
        address.addChild(new ActionButton(new CallMethodAction(this, "connect")));
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(getState(WorldListState.class));
        getStateManager().detach(getState(CreateWorldState.class));
        getStateManager().detach(getState(HostSetupState.class));
    }

    @Override
    protected void onEnable() {
        // The last game may have changed while the menu was hidden
        buttons.clearChildren();
        // Example: after a first single player game sets "lastGame", the next onEnable adds a
        // Continue button.
        for( String action : getMenuActions(config) ) {
            buttons.addChild(new ActionButton(new CallMethodAction(this, action)));
        }
        GuiState gui = getState(GuiState.class, true);
        // Centered before attaching. A Container is a Panel, so its preferred size is used.
        gui.center(window);
        gui.getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        // Only detaches the window; it is kept for the next onEnable.
        window.removeFromParent();
    }
}
