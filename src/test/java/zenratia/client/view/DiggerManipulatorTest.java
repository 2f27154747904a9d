/*
 * Tests that DiggerManipulator turns a press into one runAction call on the session carrying a
 * BlockHit for the picked block. GameSession is a dynamic proxy that records the arguments of each
 * runAction call in actions, and AvatarState is an anonymous subclass with a fixed downward view
 * ray whose pick always returns a single intersection at block 3,4,5. digger() builds a fresh
 * manipulator aimed at TOOL for each test.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class DiggerManipulatorTest {

    /**
     * Any id serves; the tests check it comes back as runAction's first argument.
     */
    private static final EntityId TOOL = new EntityId(42);

    private final List<Object[]> actions = new ArrayList<>();

    /**
     * The handler returns null for every method, runAction included, and keeps only runAction's
     * arguments.
     */
    private final GameSession session = (GameSession)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { GameSession.class }, (proxy, method, args) -> {
                if( method.getName().equals("runAction") ) {
                    actions.add(args);
                }
                return null;
            });

    /** Looks straight down at the top of block 3,4,5. */
    private final AvatarState avatar = new AvatarState() {
        @Override
        public Rayd getViewRay() {
            // The ray starts at y=8 in the middle of column 3,5 and points down, so it meets block
            // 3,4,5 on its top face at y=5.
            return new Rayd(new Vec3d(3.5, 8, 5.5), new Vec3d(0, -1, 0));
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, int distance ) {
            // The hit point 3.5,5,5.5 lies on that top face with an upward normal; the 3 after the
            // block is what the dig test reads back as hit.type.
            return Collections.singletonList(new BlockIterator.Intersection(new Vec3d(3.5, 5, 5.5), new Vec3i(3, 4, 5),
                    3, MaskUtils.setSideMask(3, 63), new Vec3d(0, 1, 0), 3)).iterator();
        }
    };

    private DiggerManipulator digger() {
        // These tests show a null first argument and a fresh WorldMarkerState are enough for
        // activate and altActivate.
        DiggerManipulator digger = new DiggerManipulator(null, new WorldMarkerState(), session, avatar);
        digger.setTarget(TOOL);
        return digger;
    }

    @Test
    public void digSendsTheBlockHit() {
        DiggerManipulator digger = digger();
        // activate(false) is the release, which must send nothing; only the press sends.
        digger.activate(false);
        assertTrue(actions.isEmpty(), "release sends nothing");

        digger.activate(true);
        assertEquals(1, actions.size());
        assertEquals(TOOL, actions.get(0)[0]);
        assertEquals("dig", actions.get(0)[1]);
        // runAction's third argument arrives as an Object[] whose first element is the BlockHit.
        BlockHit hit = (BlockHit)((Object[])actions.get(0)[2])[0];
        assertEquals(new Vec3i(3, 4, 5), hit.block);
        assertEquals(3, hit.type);
    }

    @Test
    public void placeSendsTheBlockHit() {
        // altActivate sends "place" with the same picked block 3,4,5, not the block above it.
        digger().altActivate(true);
        assertEquals("place", actions.get(0)[1]);
        assertEquals(new Vec3i(3, 4, 5), ((BlockHit)((Object[])actions.get(0)[2])[0]).block);
    }
}
