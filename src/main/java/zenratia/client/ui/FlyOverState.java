/*
 * Registering a hit function enables the state, and removing the last one disables it, which hides
 * the label. Each frame, update re-queries the functions only when the cursor has moved. It then
 * converts the cursor to GUI coordinates to place the label. The label is created once in
 * initialize and is only attached or detached afterward.
 */
package zenratia.client.ui;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;

import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;

/**
 *  Shows a floating name label near the mouse cursor.  Each frame the hit functions
 *  are asked with the cursor position; the first non-null answer is shown.  The
 *  state runs while it has hit functions.
 */
public class FlyOverState extends BaseAppState {

    /**
     * Iteration runs on a snapshot, so a hit function may add or remove functions during update
     * without an exception.
     */
    private final CopyOnWriteArrayList<Function<Vector2f, String>> hitFunctions = new CopyOnWriteArrayList<>();
    private Label label;
    private Vector2f lastCursor;

    public FlyOverState() {
    }

    public void addHitFunction( Function<Vector2f, String> f ) {
        hitFunctions.add(f);
        setEnabled(true);
    }

    public void removeHitFunction( Function<Vector2f, String> f ) {
        hitFunctions.remove(f);
        // Disabling runs onDisable, which clears the label.
        if( hitFunctions.isEmpty() ) {
            setEnabled(false);
        }
    }

    /** Hides the label until the cursor moves again. */
    public void clear() {
        if( label != null ) {
            label.removeFromParent();
        }
    }

    @Override
    protected void initialize( Application app ) {
        label = new Label("", new ElementId("flyover.label"));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // With lastCursor null, the first update after enabling always queries, because
        // equals(null) is false.
        lastCursor = null;
    }

    @Override
    protected void onDisable() {
        clear();
    }

    @Override
    public void update( float tpf ) {
        // The position is copied so lastCursor keeps this frame's value rather than a vector the
        // input manager may change later.
        Vector2f cursor = getApplication().getInputManager().getCursorPosition().clone();
        if( cursor.equals(lastCursor) ) {
            return;
        }
        lastCursor = cursor;
        String text = null;
        // The functions are asked in the order they were added.
        for( Function<Vector2f, String> f : hitFunctions ) {
            text = f.apply(cursor);
            if( text != null ) {
                break;
            }
        }
        if( text == null ) {
            clear();
            return;
        }
        label.setText(text);
        Vector3f gui = GuiGlobals.getInstance().getPopupState().screenToGui(new Vector3f(cursor.x, cursor.y, 0));
        // The label sits 16 units right of and 8 below the cursor, at z 50.
        label.setLocalTranslation(gui.x + 16, gui.y - 8, 50);
        // It is attached only when missing, since clear detaches it.
        if( label.getParent() == null ) {
            GuiGlobals.getInstance().getPopupState().getGuiNode().attachChild(label);
        }
    }
}
