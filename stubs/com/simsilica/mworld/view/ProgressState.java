// Stand-in for the maker's voxel world library: far-view generation progress (plain, shows nothing).
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Would show the far views' generation progress in a corner; the far views of the stand-in
 *  generate nothing, so it shows nothing.
 */
public class ProgressState extends BaseAppState {

    public ProgressState() {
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
