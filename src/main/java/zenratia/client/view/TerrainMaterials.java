/*
 * Hands out MaterialFactory instances for the terrain, far terrain, tree billboard and point cloud
 * views, each producing a fresh clone of one named material. The materials are compiled from the
 * /materials.mset classpath resource into a static map. The map is loaded lazily under the class
 * lock and reloaded whenever a different AssetManager asks for it. A missing resource, a read
 * error or an unknown name throws IllegalStateException when the factory is requested, not when it
 * is used.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mworld.view.MaterialFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 *  Material factories for the far views, each a clone of a block material from the
 *  /materials.mset resource: grass for the terrain, leaves for tree billboards and stone for
 *  the far structures' point cloud.
 */
public class TerrainMaterials {

    public static final String RESOURCE = "/materials.mset";

    /**
     * Shared by all callers and only ever replaced as a whole here, never changed in place.
     */
    private static Map<String, Material> materials;
    private static AssetManager loadedWith;

    public static MaterialFactory terrainMaterial( Application app ) {
        return factory(app, "grass");
    }

    public static MaterialFactory farTerrainMaterial( Application app ) {
        return factory(app, "grass");
    }

    public static MaterialFactory treeBillboardMaterial( Application app ) {
        return factory(app, "leaves");
    }

    public static MaterialFactory pointCloudMaterial( Application app ) {
        return factory(app, "stone");
    }

    protected static MaterialFactory factory( Application app, String name ) {
        // The base material is looked up once and captured; every factory call clones it, so one
        // caller's changes do not reach another's material.
        Material base = getMaterials(app.getAssetManager()).get(name);
        if( base == null ) {
            throw new IllegalStateException("No material '" + name + "' in " + RESOURCE);
        }
        return () -> base.clone();
    }

    protected static synchronized Map<String, Material> getMaterials( AssetManager assets ) {
        // The AssetManager is compared by identity, so a second application with its own
        // AssetManager triggers a reload that replaces the map for all later calls.
        if( materials == null || loadedWith != assets ) {
            try( InputStream in = TerrainMaterials.class.getResourceAsStream(RESOURCE) ) {
                if( in == null ) {
                    throw new IllegalStateException("Missing resource " + RESOURCE);
                }
                materials = MaterialRegistry.loadCompiledMaterials(assets, in);
                loadedWith = assets;
            } catch( IOException e ) {
                throw new IllegalStateException("Error loading " + RESOURCE, e);
            }
        }
        return materials;
    }
}
