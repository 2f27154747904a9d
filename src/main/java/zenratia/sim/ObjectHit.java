package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import java.io.Serializable;

/**
 *  Where the player's view hit an object entity: the entity, the world hit
 *  location and the surface normal.  Sent to the server as an action argument.
 */
public class ObjectHit implements Serializable {

    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    /**
     * The vectors are stored as passed, not copied.
     */
    public ObjectHit( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "ObjectHit[entityId=" + entityId + ", location=" + location + ", normal=" + normal + "]";
    }
}
