package zenratia.sim;

import java.util.ArrayList;
import java.util.List;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

/**
 *  Records a moving pose as timed frames and plays it back as transitions
 *  from each frame to the next.  Playback times start at 0 for the first frame.
 */
public class PathBuffer {

    private final List<Long> times = new ArrayList<>();
    private final List<Vec3d> positions = new ArrayList<>();
    private final List<Quatd> rotations = new ArrayList<>();

    public PathBuffer() {
    }

    /**
     *  Adds a pose at the given time.
     */
    public void addFrame( long time, Vec3d pos, Quatd rot ) {
        // Frames keep call order and are not sorted, so times should be added in ascending order.
        times.add(time);
        // Cloned so the caller can keep reusing its vectors.
        positions.add(pos.clone());
        rotations.add(rot.clone());
    }

    /**
     *  Time from the first frame to the last.
     */
    public long getDuration() {
        return times.isEmpty() ? 0 : times.get(times.size() - 1) - times.get(0);
    }

    /**
     *  One transition per pair of consecutive frames, timed from 0; a single
     *  frame gives one transition that stays in place.
     */
    public List<PositionTransition3d> getFrames() {
        List<PositionTransition3d> result = new ArrayList<>();
        if( times.isEmpty() ) {
            return result;
        }
        long base = times.get(0);
        // Times 100, 150 and 230 give transitions 0→50 and 50→130. With one frame, next is clamped
        // to 0, giving one transition from the frame to itself.
        for( int i = 0; i < Math.max(1, times.size() - 1); i++ ) {
            int next = Math.min(i + 1, times.size() - 1);
            result.add(new PositionTransition3d(times.get(i) - base, positions.get(i), rotations.get(i),
                                                times.get(next) - base, positions.get(next), rotations.get(next)));
        }
        return result;
    }
}
