// Stand-in for the app-state library's blackboard state: an app state, found by id, holding a Blackboard.
package com.simsilica.state;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.sim.Blackboard;
import com.simsilica.sim.BlackboardListener;

/**
 *  Makes a Blackboard reachable through the state manager under an id, e.g.
 *  "global" for the whole application or "session" for one game session.
 */
public class BlackboardState extends BaseAppState {

    private final Blackboard blackboard = new Blackboard();

    public BlackboardState( String id ) {
        super(id);
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public void set( Object key, Object value ) {
        blackboard.set(key, value);
    }

    public boolean update( String key, Object value ) {
        return blackboard.update(key, value);
    }

    public <T> T get( Class<T> type ) {
        return blackboard.get(type);
    }

    public <T> T get( String key, Supplier<T> defaultValue ) {
        return blackboard.get(key, defaultValue);
    }

    public <T> void watch( String key, Consumer<T> watcher ) {
        blackboard.watch(key, watcher);
    }

    public <T> void unwatch( String key, Consumer<T> watcher ) {
        blackboard.unwatch(key, watcher);
    }

    public void addBlackboardListener( BlackboardListener l ) {
        blackboard.addBlackboardListener(l);
    }

    public void removeBlackboardListener( BlackboardListener l ) {
        blackboard.removeBlackboardListener(l);
    }

    @Override
    protected void initialize( Application app ) {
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
