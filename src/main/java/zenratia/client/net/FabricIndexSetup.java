package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

import zenratia.fabric.FabricConfig;
import zenratia.fabric.ShapeConfig;

/**
 *  A client service that loads the fabric and swatch shape indexes from the
 *  client's assets when playing on a server in another process (a local host
 *  shares its indexes with the client).
 */
public class FabricIndexSetup extends AbstractClientService {

    private final Application app;

    public FabricIndexSetup( Application app ) {
        this.app = app;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        // Runs once when the client's services are initialised, using the application's asset
        // manager.
        FabricConfig.loadAssets(app.getAssetManager());
        ShapeConfig.loadAssets(app.getAssetManager());
    }
}
