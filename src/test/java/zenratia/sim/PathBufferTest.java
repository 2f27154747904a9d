/*
 * Checks that PathBuffer turns timed position frames into PositionTransition3d segments between
 * consecutive frames, with times counted from the first frame.
 */
package zenratia.sim;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import static org.junit.jupiter.api.Assertions.*;

public class PathBufferTest {

    @Test
    public void recordedFramesPlayBackFromTimeZero() {
        PathBuffer buffer = new PathBuffer();
        buffer.addFrame(1000, new Vec3d(0, 0, 0), new Quatd());
        buffer.addFrame(1100, new Vec3d(10, 0, 0), new Quatd());
        buffer.addFrame(1300, new Vec3d(10, 0, 20), new Quatd());
        // 1300 - 1000 = 300.
        assertEquals(300, buffer.getDuration());

        List<PositionTransition3d> frames = buffer.getFrames();
        // Three frames give two segments.
        assertEquals(2, frames.size());
        assertTrue(frames.get(0).containsTime(0));
        // At time 50 in the 0..100 segment, x is halfway from 0 to 10, so 5.
        assertEquals(5, frames.get(0).getPosition(50, true).x, 1e-9);
        // The second segment runs from time 100 to 300 and z from 0 to 20, so at 200 it is halfway
        // and z = 10.
        assertEquals(10, frames.get(1).getPosition(200, true).z, 1e-9);
        assertFalse(frames.get(1).containsTime(301));
    }

    @Test
    public void aSingleFrameStaysInPlace() {
        PathBuffer buffer = new PathBuffer();
        buffer.addFrame(5, new Vec3d(1, 2, 3), new Quatd());
        // One frame gives zero duration but still a single transition that holds its position.
        assertEquals(0, buffer.getDuration());
        assertEquals(1, buffer.getFrames().size());
        assertEquals(2, buffer.getFrames().get(0).getPosition(0, true).y, 1e-9);
    }
}
