package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  What the held tool does with the player's input: the main and alt buttons, the selector
 *  wheel and view changes, all against the tool's target entity.
 */
public interface ManipulatorType {

    /**
     * SwingManipulator treats null here as losing the target.
     */
    public void setTarget( EntityId target );

    /**
     *  Called each frame in which the view did not change.
     */
    public void update( float tpf );

    /**
     *  Called each frame in which the eye position or facing changed.
     */
    public void viewChanged( Vec3d pos, Quatd facing );

    /**
     * pressed is true when the button goes down and false on release.
     */
    public void activate( boolean pressed );

    public void altActivate( boolean pressed );

    public void change( int delta );
}
