package zenratia.es;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * The movement a player asks for: forces, facing and flags (1 jump, 2 primary drag,
 * 4 secondary drag).
 */
public class MovementInput extends ValueComponent {

    private Vec3d forces;
    private Quatd rotation;
    private byte flags;

    protected MovementInput() { // for serialization
    }

    public MovementInput( Vec3d forces, Quatd rotation, byte flags ) {
        // The given vectors are stored as passed; only the getters hand out copies.
        this.forces = forces;
        this.rotation = rotation;
        this.flags = flags;
    }

    public Vec3d getForces() {
        return forces == null ? null : forces.clone();
    }

    public Quatd getRotation() {
        return rotation == null ? null : rotation.clone();
    }

    /**
     * The flags are bits and can combine; e.g. 3 is jump plus primary drag.
     */
    public byte getFlags() {
        return flags;
    }
}
