package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  The place for client-side mods in the game session; no mods are loaded yet.
 */
public class ClientModManagerState extends BaseAppState {

    /**
     * All four lifecycle methods are empty, so attaching this state does nothing yet.
     */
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
