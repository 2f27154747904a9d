/*
 * Shows the hosted game's hosting state and connection count as "Host" and "Clients" values on the
 * left of the debug HUD. References to both of the host's versioned values are created once, in
 * initialize. onEnable creates the HUD values and seeds them with the current text, and update
 * then copies a value only when its reference reports a change. Disabling removes the values and
 * sets the holders to null, which stops update.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.state.DebugHudState;

import zenratia.client.net.HostedGameState;

/**
 *  Debug view of the game hosted in this process: while enabled the debug HUD shows the
 *  host's state and its number of connections.
 */
public class PhysicsDebugState extends BaseAppState {

    private final HostedGameState host;
    private VersionedReference<String> hostingRef;
    private VersionedReference<String> connectionsRef;
    private VersionedHolder<String> hosting;
    private VersionedHolder<String> connections;

    public PhysicsDebugState( HostedGameState host ) {
        this.host = host;
    }

    @Override
    protected void initialize( Application app ) {
        // Created here rather than in onEnable so the references last across enable and disable
        // cycles; BaseAppState runs initialize before the first onEnable.
        hostingRef = host.getHostingState().createReference();
        connectionsRef = host.getConnectionCount().createReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud != null ) {
            hosting = hud.createDebugValue("Host", DebugHudState.Location.Left);
            connections = hud.createDebugValue("Clients", DebugHudState.Location.Left);
            // Seeding is needed because update copies only on a version change, so a value that
            // never changes would otherwise never appear.
            hosting.setObject(hostingRef.get());
            connections.setObject(connectionsRef.get());
        }
    }

    @Override
    protected void onDisable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud != null ) {
            hud.removeDebugValue("Host");
            hud.removeDebugValue("Clients");
        }
        hosting = null;
        connections = null;
    }

    @Override
    public void update( float tpf ) {
        // Also null when onEnable found no DebugHudState, so nothing is pushed in that case.
        if( hosting == null ) {
            return;
        }
        if( hostingRef.update() ) {
            hosting.setObject(hostingRef.get());
        }
        if( connectionsRef.update() ) {
            connections.setObject(connectionsRef.get());
        }
    }
}
