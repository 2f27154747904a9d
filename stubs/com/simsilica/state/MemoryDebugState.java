// Stand-in for the app-state library's memory debug state: heap use shown on the debug HUD.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;

/**
 *  While enabled, shows the used, allocated and maximum heap (in MB) on the
 *  DebugHudState, refreshed twice a second.
 */
public class MemoryDebugState extends BaseAppState {

    private static final long MB = 1024 * 1024;

    private VersionedHolder<String> heap;
    private float nextUpdate;

    public MemoryDebugState() {
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud != null ) {
            heap = hud.createDebugValue("Heap", DebugHudState.Location.Bottom);
        }
    }

    @Override
    protected void onDisable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud != null && heap != null ) {
            hud.removeDebugValue("Heap");
        }
        heap = null;
    }

    @Override
    public void update( float tpf ) {
        nextUpdate -= tpf;
        if( heap == null || nextUpdate > 0 ) {
            return;
        }
        nextUpdate = 0.5f;
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long used = total - rt.freeMemory();
        heap.setObject(used / MB + "/" + total / MB + " MB (max " + rt.maxMemory() / MB + ")");
    }
}
