// Stand-in for the maker's voxel world networking: a world change sent from the host to its clients.
package com.simsilica.mworld.client;

import com.jme3.network.AbstractMessage;

/**
 *  Carries a LeafChangeEvent or a CellChangeEvent.
 */
public class WorldChangeMessage extends AbstractMessage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.io.Serializable event;

    public WorldChangeMessage( java.io.Serializable event ) {
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "WorldChangeMessage[" + event + "]";
    }
}
