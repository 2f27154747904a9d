/*
 * Shows a status window for a game hosted here and refreshes its status and connection labels each
 * frame from versioned references. initialize reads from HostedGameState, which must already be
 * attached, the references, the world name and the port. joinGame hides the window and connects
 * through NetworkState to the local host; if that call throws, the window comes back with an
 * error. stopHosting hands off to NetworkState and reopens the main menu.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The window shown while hosting: the host's status, connection count, port and
 *  world, with buttons to join the game as a player or to stop hosting.  It hides
 *  while the host's own player is connected.
 */
public class HostManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostManagementState.class);

    private HostedGameState host;
    private Container window;
    private Label status;
    private Label connections;
    private VersionedReference<String> statusRef;
    private VersionedReference<String> connectionsRef;

    public HostManagementState() {
    }

    /**
     *  Whether the host's own player is in a session on this server.
     */
    public void setConnected( boolean connected ) {
        // Only hides the window: passing false does nothing, so code that needs the window back
        // also enables the state, as joinGame does on failure.
        if( connected ) {
            setEnabled(false);
        }
    }

    protected void joinGame() {
        log.info("joinGame() port:" + host.getPort());
        // Hidden before connecting; only an exception thrown synchronously by connect is caught
        // below and brings the window back.
        setConnected(true);
        try {
            // Connects over loopback to the host's own port; the callback only logs the login
            // result.
            getState(NetworkState.class, true).connect("127.0.0.1", host.getPort(),
                    loggedIn -> log.info("Host player logged in:" + loggedIn));
        } catch( RuntimeException e ) {
            log.error("Error joining the hosted game", e);
            setConnected(false);
            setEnabled(true);
            getState(GuiState.class, true).showError("Error Joining Game", String.valueOf(e.getMessage()));
        }
    }

    protected void stopHosting() {
        log.info("stopHosting()");
        // Detaches the host and this state
        getState(NetworkState.class, true).stopHosting();
        getState(MainMenuState.class, true).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        host = getState(HostedGameState.class, true);
        // The references are made once here and polled in update, so the labels change only when
        // the hosting state or the count changes.
        statusRef = host.getHostingState().createReference();
        connectionsRef = host.getConnectionCount().createReference();

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Hosting:" + host.getWorldManager().getInfo().getName(),
                                  new ElementId("window.title")));
        Container props = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X)));
        props.addChild(new Label("Status:"));
        // String.valueOf shows "null" instead of failing when no value is set yet.
        status = props.addChild(new Label(String.valueOf(statusRef.get()), new ElementId("spinner.value")), 1);
        props.addChild(new Label("Connections:"));
        connections = props.addChild(new Label(String.valueOf(connectionsRef.get()), new ElementId("spinner.value")), 1);
        props.addChild(new Label("Port:"));
        props.addChild(new Label(String.valueOf(host.getPort()), new ElementId("spinner.value")), 1);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "joinGame")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "stopHosting")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiState gui = getState(GuiState.class, true);
        gui.center(window);
        // Attached straight to the GUI root rather than shown as a popup, so the window is not
        // modal.
        gui.getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // update() is true only when the version has moved since the last check, so setText runs
        // once per change rather than every frame.
        if( statusRef.update() ) {
            status.setText(String.valueOf(statusRef.get()));
        }
        if( connectionsRef.update() ) {
            connections.setText(String.valueOf(connectionsRef.get()));
        }
    }
}
