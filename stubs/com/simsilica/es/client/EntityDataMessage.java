// Stand-in for the maker's entity system networking: one message of the remote entity data.
package com.simsilica.es.client;

import com.jme3.network.AbstractMessage;
import com.simsilica.es.EntityComponent;

/**
 *  From the client: a request for every component of a type and its later
 *  changes.  From the host: components of a type (null for a removed one);
 *  done marks the last part of the answer to a request.
 */
public class EntityDataMessage extends AbstractMessage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private long[] ids;
    private EntityComponent[] components;
    private boolean done;

    public EntityDataMessage( String type ) {
        this.type = type;
    }

    public EntityDataMessage( String type, long[] ids, EntityComponent[] components, boolean done ) {
        this.type = type;
        this.ids = ids;
        this.components = components;
        this.done = done;
    }

    public boolean isRequest() {
        return ids == null;
    }

    public String getType() {
        return type;
    }

    public long[] getIds() {
        return ids;
    }

    public EntityComponent[] getComponents() {
        return components;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public String toString() {
        return "EntityDataMessage[" + type + (isRequest() ? ", request" : ", " + ids.length + ", done=" + done) + "]";
    }
}
