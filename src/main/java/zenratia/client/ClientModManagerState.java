package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Attaches the client-side mod states found on the classpath (AppState implementations
 *  listed in META-INF/services/com.jme3.app.state.AppState) for the game session, and
 *  detaches them with it.
 */
public class ClientModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClientModManagerState.class);

    private final java.util.List<AppState> mods = new java.util.ArrayList<>();

    public ClientModManagerState() {
    }

    @Override
    protected void initialize( Application app ) {
        for( AppState mod : ServiceLoader.load(AppState.class) ) {
            log.info("Attaching client mod:" + mod);
            mods.add(mod);
            getStateManager().attach(mod);
        }
    }

    @Override
    protected void cleanup( Application app ) {
        for( AppState mod : mods ) {
            getStateManager().detach(mod);
        }
        mods.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
