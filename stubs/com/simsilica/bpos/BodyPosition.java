// Stand-in for the maker's body position library: the component carrying a moving body's frames.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.trans.TransitionBuffer;

/**
 *  A moving body's recent position frames.  initialize() readies a buffer once (later calls
 *  keep it); whoever receives positions adds frames, readers ask for the frame at a time.
 */
public class BodyPosition implements EntityComponent {

    private transient EntityId entityId;
    private transient TransitionBuffer<ChildPositionTransition3d> buffer;

    public BodyPosition() {
    }

    public synchronized void initialize( EntityId entityId, int size ) {
        this.entityId = entityId;
        if( buffer == null ) {
            buffer = new TransitionBuffer<>(size);
        }
    }

    public synchronized TransitionBuffer<ChildPositionTransition3d> getBuffer() {
        return buffer;
    }

    /**
     *  Adds a frame, readying a buffer of 12 first if needed.
     */
    public void addFrame( ChildPositionTransition3d frame ) {
        synchronized( this ) {
            if( buffer == null ) {
                buffer = new TransitionBuffer<>(12);
            }
        }
        buffer.addTransition(frame);
    }

    /**
     *  The frame for the time, or null when there is none yet.
     */
    public ChildPositionTransition3d getFrame( long time ) {
        TransitionBuffer<ChildPositionTransition3d> b = getBuffer();
        return b == null ? null : b.getTransition(time);
    }

    @Override
    public String toString() {
        return "BodyPosition[" + entityId + ", last=" + (buffer == null ? null : buffer.getLast()) + "]";
    }
}
