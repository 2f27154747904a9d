package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  The result of a ray pick against the object models: the entity, the world contact point,
 *  the contact normal and the distance along the ray.
 */
public class PickedObject {

    /**
     * The vectors are kept as given, not cloned, so callers should not change them after
     * construction.
     */
    public final EntityId entityId;
    public final Vec3d location;
    public final Vec3d normal;
    /**
     * Distance along the pick ray to the contact point.
     */
    public final double distance;

    public PickedObject( EntityId entityId, Vec3d location, Vec3d normal, double distance ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "PickedObject[" + entityId + ", location=" + location + ", normal=" + normal
                + ", distance=" + distance + "]";
    }
}
