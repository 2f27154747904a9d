/*
 * Moves joint nodes between two poses over time. addJoint pairs each Joint with the scene node it
 * drives. setMix records a wanted mix for every joint the verb moves. On each update,
 * controlUpdate steps each joint's current mix toward its wanted mix, and apply turns the mix into
 * an eased pose on the node.
 */
package zenratia.assembly;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 *  Moves the joint nodes of an assembly model.  setMix(verb, mix) gives the wanted mix of
 *  every joint the verb moves (0 = resting, 1 = target pose; a resting-state verb counts from
 *  the other end); each joint then travels there over its duration, eased in and out.
 */
public class MixControl extends AbstractControl {

    private final List<JointNode> joints = new ArrayList<>();

    public MixControl() {
    }

    public void addJoint( Joint joint, Node node ) {
        joints.add(new JointNode(joint, node));
    }

    public void setMix( String verb, double mix ) {
        // The input is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        mix = Math.max(0, Math.min(1, mix));
        for( JointNode j : joints ) {
            TargetName target = j.joint.getTargetState();
            // The target verb is checked first, so a verb naming both ends counts as the target. A
            // resting verb inverts the mix, so setMix(restingVerb, 1) wants 0, the resting pose.
            if( target != null && verb.equals(target.getVerb()) ) {
                j.wanted = mix;
            } else if( j.joint.matchesVerb(verb) ) {
                j.wanted = 1 - mix;
            }
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
        for( JointNode j : joints ) {
            // Both values start at 0, so a node keeps its own transform until setMix changes the
            // wanted value.
            if( j.mix == j.wanted ) {
                continue;
            }
            double duration = j.joint.getDuration();
            // The step is the fraction of the whole range covered in this frame. For example, tpf
            // 0.016 with duration 0.5 gives 0.032, so a full move takes about 31 frames. A
            // duration of 0 or less jumps in one frame.
            double step = duration > 0 ? tpf / duration : 1;
            // The mix snaps exactly to the wanted value when it is within one step, so the
            // equality check above stops further updates.
            if( Math.abs(j.wanted - j.mix) <= step ) {
                j.mix = j.wanted;
            } else {
                j.mix += Math.signum(j.wanted - j.mix) * step;
            }
            j.apply();
        }
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    private static class JointNode {
        final Joint joint;
        final Node node;
        double mix;
        double wanted;

        JointNode( Joint joint, Node node ) {
            this.joint = joint;
            this.node = node;
        }

        void apply() {
            // Smoothstep easing: a mix of 0.25 gives t = 0.0625 * 2.5 = 0.15625, and a mix of 0.5
            // gives 0.5.
            double t = mix * mix * (3 - 2 * mix);
            Vec3d loc = new Vec3d().interpolateLocal(joint.getLocation(), joint.getTargetLocation(), t);
            Quatd rot = new Quatd().slerpLocal(joint.getOrientation(), joint.getTargetOrientation(), t);
            node.setLocalTranslation(loc.toVector3f());
            node.setLocalRotation(rot.normalizeLocal().toQuaternion());
        }
    }
}
