package zenratia.client.ui;

import java.util.function.Function;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.event.PopupState;

/**
 *  A small help box in the screen GUI: a title button that opens and closes the
 *  help text.  It follows an anchor spatial (sitting just above it), or sits where
 *  toGui(null) says when there is no anchor.
 */
public class HelpPopup {

    private final Spatial anchor;
    private final Function<Vector3f, Vector3f> toGui;
    private final Container window;
    private final Button titleButton;
    private final Label text;
    private boolean open;

    /**
     * The anchor may be null. toGui must then accept null and return the fixed place.
     */
    public HelpPopup( Spatial anchor, Function<Vector3f, Vector3f> toGui, String title ) {
        this.anchor = anchor;
        this.toGui = toGui;
        this.window = new Container(new ElementId("help.window"));
        this.titleButton = window.addChild(new Button("[?] " + title, new ElementId("help.title")));
        // The title button toggles between open and closed.
        titleButton.addClickCommands(source -> setOpen(!open));
        this.text = new Label("", new ElementId("help.text"));
        // Repositions the window on every frame in which its scene is updated, so it follows a
        // moving anchor.
        window.addControl(new FollowControl());
    }

    /** Sets the help text, one line per string (a string may also hold line breaks). */
    public void setText( String... lines ) {
        // The text can be set while the popup is closed and appears when it is opened.
        text.setText(String.join("\n", lines));
    }

    protected void setOpen( boolean open ) {
        // An unchanged state returns early, so the text is never added or removed twice.
        if( this.open == open ) {
            return;
        }
        this.open = open;
        if( open ) {
            window.addChild(text);
        } else {
            window.removeChild(text);
        }
    }

    /** Shows the help in the GUI. */
    public void attach() {
        getPopupState().getGuiNode().attachChild(window);
        updatePosition();
    }

    /** Hides the help; does nothing if it is not shown. */
    public void detach() {
        window.removeFromParent();
    }

    private PopupState getPopupState() {
        return GuiGlobals.getInstance().getPopupState();
    }

    /**
     *  Places the window at the anchor's GUI location (bottom edge just above it) or
     *  at toGui(null), kept inside the screen.
     */
    protected void updatePosition() {
        Vector3f size = window.getPreferredSize();
        Vector3f loc;
        if( anchor != null ) {
            // Cloned so toGui may change its argument without moving the anchor.
            loc = toGui.apply(anchor.getWorldTranslation().clone());
            // A null location leaves the window where it was.
            if( loc == null ) {
                return;
            }
            // Lemur windows hang down from their origin, so raising the origin by the height plus
            // 5 puts the bottom edge 5 units above the anchor.
            loc = new Vector3f(loc.x, loc.y + size.y + 5, loc.z);
        } else {
            loc = toGui.apply(null);
            if( loc == null ) {
                return;
            }
        }
        Vector2f gui = getPopupState().getGuiSize();
        // Keeps the whole window on screen. A window wider than the screen ends up at x 0.
        float x = Math.max(0, Math.min(loc.x, gui.x - size.x));
        // y is at least the height, so the bottom edge never goes below 0.
        float y = Math.max(size.y, Math.min(loc.y, gui.y));
        window.setLocalTranslation(x, y, loc.z);
    }

    private class FollowControl extends AbstractControl {
        @Override
        protected void controlUpdate( float tpf ) {
            updatePosition();
        }

        @Override
        protected void controlRender( RenderManager rm, ViewPort vp ) {
        }
    }
}
