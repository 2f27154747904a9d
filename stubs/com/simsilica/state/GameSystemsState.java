// Stand-in for the app-state library's game systems state: runs a GameSystemManager with the application.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Initializes its GameSystemManager when attached, starts it when enabled, steps it
 *  every frame (on the render thread, or on its own thread at about 60 steps a second
 *  when threaded), stops it when disabled and terminates it when detached.
 */
public class GameSystemsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSystemsState.class);

    private final GameSystemManager systems;
    private final boolean threaded;
    private volatile Thread loop;

    public GameSystemsState( GameSystemManager systems, boolean threaded ) {
        this.systems = systems;
        this.threaded = threaded;
    }

    public <T> T get( Class<T> type ) {
        return systems.get(type);
    }

    public SimTime getStepTime() {
        return systems.getStepTime();
    }

    @Override
    protected void initialize( Application app ) {
        systems.initialize();
    }

    @Override
    protected void cleanup( Application app ) {
        systems.terminate();
    }

    @Override
    protected void onEnable() {
        systems.start();
        if( threaded ) {
            loop = new Thread(this::runLoop, "GameSystems");
            loop.setDaemon(true);
            loop.start();
        }
    }

    @Override
    protected void onDisable() {
        Thread t = loop;
        loop = null;
        if( t != null ) {
            try {
                t.join(1000);
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
        systems.stop();
    }

    @Override
    public void update( float tpf ) {
        if( !threaded ) {
            systems.update();
        }
    }

    private void runLoop() {
        long step = 1000000000L / 60;
        long next = System.nanoTime();
        while( loop == Thread.currentThread() ) {
            try {
                systems.update();
            } catch( RuntimeException e ) {
                log.error("Error updating systems", e);
            }
            next += step;
            long wait = next - System.nanoTime();
            if( wait > 0 ) {
                try {
                    Thread.sleep(wait / 1000000, (int)(wait % 1000000));
                } catch( InterruptedException e ) {
                    return;
                }
            }
        }
    }
}
