// Stand-in for the simulation library's system manager: a registry of systems stepped on a SimTime.
package com.simsilica.sim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simsilica.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds objects registered by type.  Those that are GameSystems are initialized,
 *  started, stepped, stopped and terminated with the manager, in registration order
 *  (stopped and terminated in reverse).  Each update() first advances the step time
 *  through updateTime().  A failure while initializing or starting is published as
 *  SimEvent.simFailed and rethrown.
 */
public class GameSystemManager {

    static Logger log = LoggerFactory.getLogger(GameSystemManager.class);

    private final Map<Class<?>, Object> index = new LinkedHashMap<>();
    private final List<GameSystem> systems = new ArrayList<>();
    private final SimTime stepTime = new SimTime();
    private boolean initialized;
    private boolean started;

    public GameSystemManager() {
        stepTime.setCurrentTime(System.nanoTime());
    }

    /**
     *  Registers the object under the type; a system registered after initialize()
     *  or start() is brought up to the same point at once.
     */
    public synchronized <T> T register( Class<T> type, T object ) {
        if( index.containsKey(type) ) {
            throw new IllegalArgumentException("Already registered:" + type);
        }
        index.put(type, object);
        if( object instanceof GameSystem ) {
            GameSystem system = (GameSystem)object;
            systems.add(system);
            if( initialized ) {
                system.initialize(this);
            }
            if( started ) {
                system.start();
            }
        }
        return object;
    }

    public synchronized <T> T get( Class<T> type ) {
        return type.cast(index.get(type));
    }

    public SimTime getStepTime() {
        return stepTime;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void initialize() {
        if( initialized ) {
            return;
        }
        try {
            for( GameSystem system : systems ) {
                system.initialize(this);
            }
        } catch( RuntimeException e ) {
            EventBus.publish(SimEvent.simFailed, new SimEvent(this, e));
            throw e;
        }
        initialized = true;
    }

    public synchronized void start() {
        if( !initialized ) {
            initialize();
        }
        if( started ) {
            return;
        }
        try {
            for( GameSystem system : systems ) {
                system.start();
            }
        } catch( RuntimeException e ) {
            EventBus.publish(SimEvent.simFailed, new SimEvent(this, e));
            throw e;
        }
        started = true;
    }

    /**
     *  Advances the step time and steps every system with it.
     */
    public synchronized void update() {
        if( !started ) {
            throw new IllegalStateException("Not started");
        }
        updateTime();
        for( GameSystem system : systems ) {
            system.update(stepTime);
        }
    }

    /**
     *  Moves the step time to now.  The default clock is System.nanoTime().
     */
    protected void updateTime() {
        stepTime.update(System.nanoTime());
    }

    public synchronized void stop() {
        if( !started ) {
            return;
        }
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).stop();
        }
        started = false;
    }

    public synchronized void terminate() {
        stop();
        if( !initialized ) {
            return;
        }
        for( int i = systems.size() - 1; i >= 0; i-- ) {
            systems.get(i).terminate();
        }
        initialized = false;
    }
}
