package zenratia.assembly;

import com.simsilica.mblock.phys.Group;

/**
 *  Ties a joint of the design to the group part of the built shape that it moves.
 */
public class PartJointController {

    private final Joint joint;
    /**
     * The group AssemblyShape built from the joint; it holds the joint's own cells and its
     * children.
     */
    private final Group target;

    public PartJointController( Joint joint, Group target ) {
        this.joint = joint;
        this.target = target;
    }

    public Joint getJoint() {
        return joint;
    }

    public Group getTarget() {
        return target;
    }
}
