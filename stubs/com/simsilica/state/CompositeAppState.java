// Stand-in for the app-state library's composite state: a state whose children live and die with it.
package com.simsilica.state;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;

/**
 *  An app state that owns child states.  Children are attached to the application's
 *  state manager as soon as both they are added and this state is attached (so
 *  getState() finds them), and are detached with this state.  onEnable() enables
 *  the children and onDisable() disables them, except that a child added disabled
 *  (or already disabled when added) is left to whoever enables it.
 */
public class CompositeAppState extends BaseAppState {

    private final List<AppState> children = new ArrayList<>();
    private final Set<AppState> startDisabled = new HashSet<>();
    private AppStateManager stateManager;

    public CompositeAppState( AppState... children ) {
        for( AppState child : children ) {
            addChild(child);
        }
    }

    public <T extends AppState> T addChild( T child ) {
        return addChild(child, false);
    }

    public <T extends AppState> T addChild( T child, boolean disabled ) {
        if( disabled ) {
            child.setEnabled(false);
        }
        if( !child.isEnabled() ) {
            startDisabled.add(child);
        }
        children.add(child);
        if( stateManager != null ) {
            stateManager.attach(child);
        }
        return child;
    }

    public void removeChild( AppState child ) {
        if( !children.remove(child) ) {
            return;
        }
        startDisabled.remove(child);
        if( stateManager != null ) {
            stateManager.detach(child);
        }
    }

    public <T extends AppState> T getChild( Class<T> type ) {
        for( AppState child : children ) {
            if( type.isInstance(child) ) {
                return type.cast(child);
            }
        }
        return null;
    }

    public List<AppState> getChildren() {
        return new ArrayList<>(children);
    }

    public void clearChildren() {
        for( AppState child : getChildren() ) {
            removeChild(child);
        }
    }

    @Override
    public void stateAttached( AppStateManager stateManager ) {
        this.stateManager = stateManager;
        for( AppState child : children ) {
            stateManager.attach(child);
        }
    }

    @Override
    public void stateDetached( AppStateManager stateManager ) {
        for( AppState child : children ) {
            stateManager.detach(child);
        }
        this.stateManager = null;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        for( AppState child : children ) {
            if( !startDisabled.contains(child) ) {
                child.setEnabled(true);
            }
        }
    }

    @Override
    protected void onDisable() {
        for( AppState child : children ) {
            child.setEnabled(false);
        }
    }
}
