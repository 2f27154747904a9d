package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;

/**
 *  Access to the plain screen GUI: its root node and size, centering of windows,
 *  picking and modal error messages.  One GUI unit is one screen pixel.
 */
public class GuiState extends BaseAppState {

    /**
     *  The screen height the UI is laid out for; larger screens get a larger
     *  standard scale.
     */
    public static final float DESIGN_HEIGHT = 720;

    private Node guiRoot;

    public GuiState() {
    }

    public Node getGuiRoot() {
        return guiRoot;
    }

    public Vector2f getGuiSize() {
        // Read from the camera each call, so it follows window resizes.
        return new Vector2f(getApplication().getCamera().getWidth(), getApplication().getCamera().getHeight());
    }

    /**
     *  The ratio of the screen height to the 720 pixel design height, never below 1:
     *  a 1080 high screen gives 1.5.
     */
    public float getStandardScale() {
        // Never below 1: a 600 pixel high screen still gives 1.
        return Math.max(1f, getGuiSize().y / DESIGN_HEIGHT);
    }

    /**
     *  Centers the spatial on the screen.  A Panel's size is its preferred size,
     *  anything else uses its bounds; both are multiplied by the local scale.
     *  GUI elements hang down from their origin, so y is the top edge.
     */
    public void center( Spatial s ) {
        Vector2f screen = getGuiSize();
        Vector3f size;
        Vector3f scale = s.getLocalScale();
        if( s instanceof Panel ) {
            // Only the panel size is scaled here; world bounds already include the scale.
            size = ((Panel)s).getPreferredSize().mult(scale);
        } else if( s.getWorldBound() instanceof BoundingBox ) {
            BoundingBox box = (BoundingBox)s.getWorldBound();
            size = box.getExtent(null).multLocal(2);
        } else {
            // A spatial without box bounds gets its origin centered.
            size = new Vector3f();
        }
        float x = (screen.x - size.x) * 0.5f;
        // Adding the height puts the top edge half a height above the middle. A 200 high window on
        // a 720 screen gets y 460.
        float y = (screen.y + size.y) * 0.5f;
        s.setLocalTranslation(x, y, s.getLocalTranslation().z);
    }

    /**
     *  Collides a ray straight into the screen at the given position with the
     *  GUI and returns the number of hits.
     */
    public int pickScreen( Vector2f screenPos, CollisionResults results ) {
        // Starts at z 1000 pointing into the screen, so only GUI content below z 1000 is hit.
        Ray ray = new Ray(new Vector3f(screenPos.x, screenPos.y, 1000), new Vector3f(0, 0, -1));
        return guiRoot.collideWith(ray, results);
    }

    /**
     *  Shows a modal message with an Ok button.
     */
    public void showError( String title, String message ) {
        getState(OptionPanelState.class, true).show(title, message);
    }

    @Override
    protected void initialize( Application app ) {
        // Requires a SimpleApplication; any other application throws ClassCastException here.
        this.guiRoot = ((SimpleApplication)app).getGuiNode();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
