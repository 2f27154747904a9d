package zenratia.client.ui;

import com.simsilica.mathd.Vec3d;

/**
 *  One layer of the map view.  The map tells each layer the world radius shown
 *  (half the map's width in world units) and the world position at its center.
 */
public interface MapLayer {

    /**
     * The radius is half the map's width, so each layer derives its scale from it.
     */
    void setWorldRadius( double radius );

    void setWorldCenter( Vec3d center );
}
