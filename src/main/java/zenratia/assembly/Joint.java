package zenratia.assembly;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A group that moves: its own location and orientation are the resting pose, and it blends
 *  toward the target pose when its verbs are mixed in, taking the duration in seconds.
 */
public class Joint extends Subassembly {

    private TargetName restingState;
    private TargetName targetState;
    private Vec3d targetLocation = new Vec3d();
    private Quatd targetOrientation = new Quatd();
    /**
     * Seconds for a full move between the two poses.
     */
    private double duration = 0.5;

    public Joint( String name ) {
        // Starts as a group; a shape can still be set later.
        super(name, null);
    }

    public TargetName getRestingState() {
        return restingState;
    }

    public void setRestingState( TargetName restingState ) {
        this.restingState = restingState;
    }

    public TargetName getTargetState() {
        return targetState;
    }

    public void setTargetState( TargetName targetState ) {
        this.targetState = targetState;
    }

    /**
     *  True if the verb moves this joint, toward either its target or its resting pose.
     */
    public boolean matchesVerb( String verb ) {
        // MixControl checks the target verb first, so a verb naming both ends drives toward the
        // target.
        return (targetState != null && verb.equals(targetState.getVerb()))
            || (restingState != null && verb.equals(restingState.getVerb()));
    }

    /**
     * The live vector; readers fill it in place because there is no setter.
     */
    public Vec3d getTargetLocation() {
        return targetLocation;
    }

    public Quatd getTargetOrientation() {
        return targetOrientation;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration( double duration ) {
        this.duration = duration;
    }
}
