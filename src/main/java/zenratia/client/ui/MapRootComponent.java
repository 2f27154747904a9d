package zenratia.client.ui;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  A map layer that gives callers a node to draw into.  The node's origin is the
 *  center of the map area; +x is world +x and +y is world -z, one unit per GUI pixel.
 */
public class MapRootComponent extends AbstractGuiComponent implements MapLayer {

    private final Node layerRoot;
    private final Vector2f layerSize = new Vector2f();
    private double worldRadius;

    public MapRootComponent( String name ) {
        this.layerRoot = new Node(name);
    }

    public Node getLayerRoot() {
        return layerRoot;
    }

    /** The size of the map area in GUI units. */
    public Vector2f getLayerSize() {
        // Returned live, not copied; every reshape overwrites it.
        return layerSize;
    }

    /** GUI units per world unit: half the map width over the world radius. */
    public double getWorldToLocalScale() {
        // A radius of zero or less gives scale 0 instead of dividing by it. Example: a map 400
        // units wide with radius 100 gives 2 GUI units per world unit.
        if( worldRadius <= 0 ) {
            return 0;
        }
        return (layerSize.x * 0.5) / worldRadius;
    }

    @Override
    public void setWorldRadius( double radius ) {
        this.worldRadius = radius;
    }

    /** The layer's users place their content relative to the center themselves. */
    @Override
    public void setWorldCenter( Vec3d center ) {
    }

    @Override
    protected void onAttach( Node node ) {
        node.attachChild(layerRoot);
    }

    @Override
    protected void onDetach( Node node ) {
        layerRoot.removeFromParent();
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        layerSize.set(size.x, size.y);
        // Moves the node's origin to the area's center; GUI y grows upward, so the center sits
        // half the height below pos, which is the top-left corner.
        layerRoot.setLocalTranslation(pos.x + size.x * 0.5f, pos.y - size.y * 0.5f, pos.z);
        // Leaves later components slightly in front so they draw over this layer.
        pos.z += 0.01f;
    }
}
