package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;

import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

/**
 *  Digs and places blocks: the main button runs "dig" and the alt button "place" on the tool,
 *  each with the BlockHit of the block in view; the marker outlines that block.  The server
 *  places the type chosen in BlockTypeSelectionState.
 */
public class DiggerManipulator implements ManipulatorType {

    public static final String ACTION_DIG = "dig";
    public static final String ACTION_PLACE = "place";

    private final WorldMarkerState marker;
    private final GameSession session;
    private final AvatarState avatar;
    private EntityId target;
    private int range = 10;

    public DiggerManipulator( World world, WorldMarkerState marker, GameSession session, AvatarState avatar ) {
        this.marker = marker;
        this.session = session;
        this.avatar = avatar;
    }

    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
        // Without a target, refreshMarker returns early, so the old marker is cleared here.
        if( target == null ) {
            marker.setMarker(null);
        }
    }

    /**
     *  Re-picks every frame so the marker follows edits made while the view is still.
     */
    @Override
    public void update( float tpf ) {
        refreshMarker();
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        refreshMarker();
    }

    protected void refreshMarker() {
        if( target == null ) {
            return;
        }
        BlockHit hit = pick();
        // Nothing in range hides the marker.
        marker.setMarker(hit == null ? null : hit.block);
    }

    @Override
    public void activate( boolean pressed ) {
        // Acts on press only, never on release.
        if( !pressed || target == null ) {
            return;
        }
        BlockHit hit = pick();
        if( hit != null ) {
            session.runAction(target, ACTION_DIG, hit);
        }
    }

    /**
     *  Places against the face in view.
     */
    @Override
    public void altActivate( boolean pressed ) {
        if( !pressed || target == null ) {
            return;
        }
        BlockHit hit = pick();
        if( hit != null ) {
            session.runAction(target, ACTION_PLACE, hit);
        }
    }

    /**
     *  The digger has no wheel action of its own; ActivationInputState adds the block rotation.
     */
    @Override
    public void change( int delta ) {
    }

    /**
     *  The first block hit within range, or null.
     */
    protected BlockHit pick() {
        Rayd ray = avatar.getViewRay();
        Iterator<BlockIterator.Intersection> it = avatar.pick(ray, range);
        // Only the first intersection counts. Blocks behind it within range are ignored.
        if( !it.hasNext() ) {
            return null;
        }
        BlockIterator.Intersection hit = it.next();
        // The whole hit is sent, including its normal, which names the face in view that placing
        // goes against.
        return new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(), hit.getNormal());
    }
}
