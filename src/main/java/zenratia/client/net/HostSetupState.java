/*
 * Shows a modal hosting dialog for an opened world, with a port spinner, a description field and a
 * side help panel listing the addresses and port range users need. setupHosting must follow
 * initialize, since it writes the title label built there. It also enables the state, which starts
 * a background lookup of the public address. Start hands the world to NetworkState, while cancel
 * closes it on a worker thread and returns to the main menu. Each frame, update rebuilds the help
 * text when the port or public address changes and recenters both panels as one group.
 */
package zenratia.client.net;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.net.InetAddress;
import java.net.URL;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides the UI for setting the hosting port, the server
 *  description and any other basic settings.
 */
public class HostSetupState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    /**
     * Template for the help panel; resetHelp replaces each #name marker with the current address
     * or port value.
     */
    private static String[] HELP = new String[] {
        "Setting up your server:",
        "",
        "Set the port that users will use to connect to your",
        "server and the description that will be presented to",
        "them.",
        "",
        "Internet users will connect to your server at:",
        "Host: #internetAddress",
        "Port: #basePort",
        "",
        "For internet users, make sure your internet firewall",
        "directs ports #basePort - #maxPort",
        "to IP address: #localAddress",
        ""
    };

    private WorldManager world;

    private Vector2f guiSize;
    private Container window;
    private Label title;
    private Spinner<Double> port;
    private TextField description;

    private Container helpWindow;
    private Label help;

    /**
     * Queried over HTTP for the public address; the response body is used as the address text
     * unchanged.
     */
    private String ipRestUrl = "https://api.ipify.org";
    /**
     * Set only after a successful lookup, so a failed lookup is retried the next time the state is
     * enabled.
     */
    private boolean addressFound;
    private VersionedHolder<String> localAddress = new VersionedHolder("Unknown");
    private VersionedHolder<String> internetAddress = new VersionedHolder("Unknown");
    /**
     * Tracks changes to internetAddress so that update knows when to rebuild the help text.
     */
    private VersionedReference<String> ipRef = internetAddress.createReference();
    private VersionedReference<Double> portRef;

    /**
     * Starts disabled so that no dialog shows until setupHosting supplies a world.
     */
    public HostSetupState() {
        setEnabled(false);
    }

    public void setupHosting( WorldManager world ) {
        this.world = world;
        title.setText("Setup Hosting for:" + world.getInfo().getName());
        setEnabled(true);
    }

    protected void startHosting() {
        Double p = port.getValue();
        // Rejects an empty or out-of-range value with an error dialog and leaves the dialog open.
        if( p == null || p.intValue() < 1 || p.intValue() > 65535 ) {
            getState(GuiState.class).showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535");
            return;
        }

        getState(NetworkState.class).startHosting(world, p.intValue(), description.getText());

        // The world now belongs to the network state; clearing the field keeps cancel and cleanup
        // from closing it.
        world = null;

        setEnabled(false);
    }

    public void cancel() {
        // With no world held, cancel does nothing.
        if( world != null ) {
            getState(ProgressState.class).openView(this, "Closing world...");
            // Closing runs off the application thread behind a progress view, and back is queued
            // onto the application thread because it changes app states.
            new Thread(()->{
                try {
                    world.close();
                    world = null;
                    getApplication().enqueue(()->{
                        back();
                    });
                } finally {
                    // Released in finally so that the progress view goes away even if closing
                    // throws.
                    getState(ProgressState.class).releaseView(this);
                }
            }).start();
        }
    }

    protected void back() {
        setEnabled( false );
        getState(MainMenuState.class).setEnabled( true );
    }

    public int getPort() {
        Double val = port.getValue();
        if( val == null ) {
            // Falls back to the default port when the spinner holds no value.
            return MainMenuState.DEFAULT_PORT;
        }
        return val.intValue();
    }

    protected void resetHelp() {
        String s = String.join("\n", HELP);
        s = s.replaceAll("#internetAddress", internetAddress.getObject());
        s = s.replaceAll("#localAddress", localAddress.getObject());
        s = s.replaceAll("#basePort", String.valueOf(getPort()));
        // The firewall range covers five ports: for port 4000, the help reads 4000 - 4004.
        s = s.replaceAll("#maxPort", String.valueOf(getPort() + 4));

        help.setText(s);
    }

    protected void fetchInternetAddress() {
        if( addressFound ) {
            return;
        }
        try {
            URL u = new URL(ipRestUrl);
            // Blocking read; onEnable runs this on its own thread, and the results are queued back
            // to the application thread.
            String internet = Resources.toString(u, Charsets.UTF_8);
            log.info("Retrieved public address:" + internet);
            getApplication().enqueue(()->{
                internetAddress.setObject(internet);
            });
            addressFound = true;
        } catch( Exception e ) {
            log.error("Error fetching internet addresses from:" + ipRestUrl, e);
            getApplication().enqueue(()->{
                internetAddress.setObject("ERROR");
            });
        }
    }

    protected void fetchLocalAddress() {
        try {
            // Runs from initialize on the application thread, so the holder is set directly.
            String local = InetAddress.getLocalHost().getHostAddress();
            log.info("Retrieved local address:" + local);
            localAddress.setObject(local);
        } catch( Exception e ) {
            log.error("Error fetching local IP address", e);
            localAddress.setObject("ERROR");
        }
    }

    @Override
    protected void initialize( Application app ) {

        fetchLocalAddress();

        window = new Container(new ElementId("window"));

        title = window.addChild(new Label("Host World", new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("Port:"));
        // Spinner range is 1 to 65535, starting at the default port and stepping by 1; values are
        // doubles shown with no decimals.
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, MainMenuState.DEFAULT_PORT);
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");
        port = properties.addChild(new Spinner(SequenceModels.rangedSequence(range, 1, 1), renderer), 1);
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));
        // A reference on the spinner model lets update notice port edits.
        this.portRef = port.getModel().createReference();

        window.addChild(new Label("Server Description:"));
        description = window.addChild(new TextField("This is my server."));
        description.setSingleLine(false);
        description.setPreferredLineCount(5);
        description.setPreferredWidth(375);

        window.addChild(new Label("Additional settings would go here.\n\n\n"));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // These buttons call their methods by name, so renaming startHosting or cancel breaks
        // them.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "startHosting")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));

        ElementId helpId = new ElementId("help");
        helpWindow = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even),
                                   helpId.child("window"));
        helpWindow.addChild(new Label("Help", helpId.child("title")));
        help = helpWindow.addChild(new Label("This is where help goes.", helpId.child("label")));
        // Fills the template once with the local address and the default port; the public address
        // still reads Unknown at this point.
        resetHelp();


    }

    @Override
    protected void cleanup( Application app ) {
        // A world still held at detach time was never handed to hosting, so it is closed here.
        if( world != null ) {
            log.warn("Closing world that was left open:" + world);
            world.close();
        }
    }

    @Override
    protected void onEnable() {
        // The public address is looked up on each enable until a lookup succeeds.
        if( !addressFound ) {
            new Thread(()->fetchInternetAddress()).start();
        }

        GuiGlobals globals = GuiGlobals.getInstance();
        // The GUI size is captured here for the recentering done in update.
        this.guiSize = globals.getPopupState().getGuiSize();
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA( 0, 0, 0, 0.5f ));
        // The help panel is attached to the GUI node beside the modal window rather than as part
        // of the popup.
        globals.getPopupState().getGuiNode().attachChild(helpWindow);

        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        helpWindow.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        boolean helpChanged = false;
        // Both references are checked in separate ifs, so each one updates every frame even when
        // the other has changed.
        if( portRef.update() ) {
            helpChanged = true;
        }
        if( ipRef.update() ) {
            helpChanged = true;
        }
        if( helpChanged ) {
            resetHelp();
        }

        // Recenter
        Vector3f size = window.getSize();
        Vector3f helpSize = helpWindow.getSize();
        // Centers the pair as a group: with a GUI 1280 wide, a window 400 wide and a help panel
        // 300 wide, width is 700 and the window sits at x 290.
        float width = helpSize.x + size.x;
        Vector3f loc = window.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;
        window.setLocalTranslation(loc);

        // The help panel goes 50 units right of the window, at x 740 in that example, and is
        // centered vertically against it.
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z);
    }


}
