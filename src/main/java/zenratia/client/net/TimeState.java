package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

/**
 *  The server-synchronised time of the current frame, in nanoseconds, taken
 *  from the ConnectionState's remote time source at each update (the local
 *  clock when there is no connection).
 */
public class TimeState extends BaseAppState {

    /**
     * Volatile so other threads see the latest frame's value.
     */
    private volatile long time;
    /**
     * Returns the stored frame time rather than a new reading, so all reads within one frame
     * agree.
     */
    private final TimeSource timeSource = () -> time;

    public TimeState() {
    }

    /**
     *  The time of the current frame.
     */
    public long getTime() {
        return time;
    }

    /**
     *  A TimeSource giving the time of the current frame.
     */
    public TimeSource getTimeSource() {
        return timeSource;
    }

    protected long readTime() {
        // Null when no connection is attached; the local clock then has no server offset.
        ConnectionState conn = getState(ConnectionState.class);
        return conn != null ? conn.getRemoteTimeSource().getTime() : System.nanoTime();
    }

    @Override
    protected void initialize( Application app ) {
        // Set here so getTime() is valid before the first update.
        time = readTime();
    }

    @Override
    public void update( float tpf ) {
        time = readTime();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
