package zenratia.es;

import com.simsilica.mathd.Vec3d;

/**
 * The outer size of an object in metres.
 */
public class ObjectVolume extends ValueComponent {

    private Vec3d size;

    protected ObjectVolume() { // for serialization
    }

    public ObjectVolume( Vec3d size ) {
        // Copied on the way in and out, so no caller can change the stored size through a shared
        // Vec3d.
        this.size = size.clone();
    }

    public Vec3d getSize() {
        return size == null ? null : size.clone();
    }
}
