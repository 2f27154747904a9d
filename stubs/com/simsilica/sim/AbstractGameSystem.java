// Stand-in for the simulation library's game system base class: keeps the manager, empty lifecycle hooks.
package com.simsilica.sim;

/**
 *  A GameSystem base that keeps its manager; subclasses override the hooks they need.
 */
public abstract class AbstractGameSystem implements GameSystem {

    private GameSystemManager manager;

    @Override
    public final void initialize( GameSystemManager systems ) {
        this.manager = systems;
        initialize();
    }

    protected abstract void initialize();

    protected <T> T getSystem( Class<T> type ) {
        return manager.get(type);
    }

    @Override
    public void start() {
    }

    @Override
    public void update( SimTime time ) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void terminate() {
    }
}
