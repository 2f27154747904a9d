package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A swung tool or weapon: holding the main button drag-locks the view and sets the primary
 *  drag flag of the movement input, from which the server swings; everything else behaves
 *  like the wrapped hand.
 */
public class SwingManipulator implements ManipulatorType {

    private final AvatarState avatar;
    private final HandManipulator hand;
    private boolean swinging;

    public SwingManipulator( AvatarState avatar, HandManipulator hand ) {
        this.avatar = avatar;
        this.hand = hand;
    }

    @Override
    public void setTarget( EntityId target ) {
        // Losing the target mid-swing releases the drag, so the avatar is not left with the
        // primary drag flag set.
        if( target == null && swinging ) {
            activate(false);
        }
        hand.setTarget(target);
    }

    @Override
    public void update( float tpf ) {
        // Frame updates, view changes, alt button and wheel go to the hand; only the main button
        // swings.
        hand.update(tpf);
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        hand.viewChanged(pos, facing);
    }

    @Override
    public void activate( boolean pressed ) {
        // Repeated presses or releases are ignored, so setPrimaryDrag is called only on a change.
        if( pressed == swinging ) {
            return;
        }
        swinging = pressed;
        avatar.setPrimaryDrag(pressed);
    }

    @Override
    public void altActivate( boolean pressed ) {
        hand.altActivate(pressed);
    }

    @Override
    public void change( int delta ) {
        hand.change(delta);
    }
}
