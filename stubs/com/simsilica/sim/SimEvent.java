// Stand-in for the simulation library's lifecycle event: published on the EventBus by the GameSystemManager.
package com.simsilica.sim;

import com.simsilica.event.EventType;

/**
 *  An event about a GameSystemManager's lifecycle.
 */
public class SimEvent {

    public static final EventType<SimEvent> simFailed = EventType.create("simFailed", SimEvent.class);

    private final GameSystemManager manager;
    private final Throwable error;

    public SimEvent( GameSystemManager manager, Throwable error ) {
        this.manager = manager;
        this.error = error;
    }

    @Override
    public String toString() {
        return "SimEvent[manager=" + manager + ", error=" + error + "]";
    }
}
