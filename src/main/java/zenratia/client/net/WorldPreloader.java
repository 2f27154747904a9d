/*
 * Runs as a worker job that enters the world for one character and then warms up world data around
 * that character's spawn point. runOnWorker calls enterWorld on the account session and then
 * preload. preload loads the compiled materials, reads the world entity's age, seed and name and
 * the character's spawn position, then queues one loading job per tile and per leaf onto its own
 * worker pool and waits for them. Every step and job advances a single progress tracker. Loaded
 * objects stay referenced in a synchronized list until release(). runOnUpdate then hands any
 * stored error, or null, to the onDone callback.
 */
package zenratia.client.net;

import com.jme3.material.Material;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;
import com.simsilica.thread.WorkerPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import zenratia.client.ZenratiaConfig;
import zenratia.net.AccountSession;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Enters the world for a character and preloads the terrain, fluid,
 *  tree, leaf and light data around the player's spawn position using
 *  a pool of worker threads.
 *
 */
public class WorldPreloader implements Job {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);

    // Constructor injected
    private ConnectionState connection;
    private AccountSession account;
    private EntityData ed;
    private World world;
    private Consumer<Thread> onStart;
    private Consumer<Exception> onDone;

    // Constructor configured
    private int poolSize;
    private int leafRadius;
    private int tileRadius;

    /**
     * Set when entering the world fails, when the character has no spawn position, or when the
     * wait is interrupted; stays null otherwise and is what onDone receives.
     */
    private Exception error;

    // Internal state
    private SpawnPosition playerPosition;
    private EntityId characterId;
    private EntityId worldEntity;
    private WorldAge worldAge;
    private WorldSeed worldSeed;
    private String worldName;
    private Map<String, Material> materials;

    // Holds on to the loaded data until release() is called.
    private List<Object> loaded = Collections.synchronizedList(new ArrayList<>());


    /**
     * Pulls entity data and the World and AccountSession services from the connection; the three
     * sizes come from startup settings and default to leafRadius 2, tileRadius 1 and poolSize 16.
     */
    public WorldPreloader( EntityId characterId, ConnectionState connection ) {
        this.characterId = characterId;
        this.connection = connection;
        this.ed = connection.getEntityData();
        this.world = connection.getService(World.class);
        this.account = connection.getService(AccountSession.class);

        ZenratiaConfig config = ZenratiaConfig.getInstance();
        this.leafRadius = config.getStartupSettingInt("WorldPreloader.leafRadius", 2);
        this.tileRadius = config.getStartupSettingInt("WorldPreloader.tileRadius", 1);
        this.poolSize = config.getStartupSettingInt("WorldPreloader.poolSize", 16);

        log.info("Using leafRadius:" + leafRadius + "  tileRadius:" + tileRadius + "  poolSize:" + poolSize);
    }

    public SpawnPosition getPlayerStart() {
        return playerPosition;
    }

    public WorldAge getWorldAge() {
        return worldAge;
    }

    public WorldSeed getWorldSeed() {
        return worldSeed;
    }

    public String getWorldName() {
        return worldName;
    }

    public Map<String, Material> getMaterials() {
        return materials;
    }

    public void release() {
        // Allow the garbage collector to reclaim the memory if it's not already
        loaded.clear();
    }

    /**
     * Called with the worker thread at the very start of runOnWorker, so it must be set before the
     * job runs.
     */
    public WorldPreloader onStart( Consumer<Thread> onStart ) {
        this.onStart = onStart;
        return this;
    }

    /**
     * Receives the stored error from runOnUpdate, or null when preloading finished without one.
     */
    public WorldPreloader onDone( Consumer<Exception> onDone ) {
        this.onDone = onDone;
        return this;
    }

    /**
     * A missing resource throws inside the try, so the catch below wraps it again as the load
     * error. Neither preload nor runOnWorker catches that RuntimeException, so it leaves the job
     * after the tracker is closed. Elapsed time is logged in milliseconds whether or not loading
     * succeeds.
     */
    protected void resourceSetup() {
        long start = System.nanoTime();
        try( InputStream in = this.getClass().getResourceAsStream("/materials.mset") ) {
            if( in == null ) {
                throw new RuntimeException("Resource /materials.mset not found");
            }
            this.materials = MaterialRegistry.loadCompiledMaterials(connection.getApplication().getAssetManager(), in);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading /materials.mset", e);
        } finally {
            long end = System.nanoTime();
            log.info("Read materials.mset in " + (end - start)/1000000.0 + " ms");
        }
    }

    /**
     * A failed enterWorld returns before any tracker is opened, leaving every world value null for
     * the getters.
     */
    @Override
    public void runOnWorker() {
        if( onStart != null ) {
            onStart.accept(Thread.currentThread());
        }
        try {
            account.enterWorld(characterId);
        } catch( Exception e ) {
            log.error("Error entering world", e);
            this.error = e;
            return;
        }

        // The list of steps
        int components = 6;

        // The vertical span is one leaf wider on each side, matching yRadius in preload. With the
        // defaults this gives 1+3*2 = 7 leaves high and 1+2*2 = 5 across, so 5*5*7 = 175 leaves.
        // tileSize is 3, giving 9 tiles, and total is 6+175+9 = 190.
        int yLeafSize = 1 + (leafRadius+1)*2;
        int xzLeafSize = 1 + leafRadius*2;
        int tileSize = 1 + tileRadius*2;

        // We're going to load leaves, column/trees, and inflate them.
        int total = components + (xzLeafSize * xzLeafSize * yLeafSize)
                               + (tileSize * tileSize);


        // Closing in finally ends the tracker even when preload returns early or throws.
        ProgressTracker tracker = ProgressTrackers.openTracker("Entering world...");
        try {
            tracker.setMax(total);
            preload(tracker);
        } finally {
            tracker.close(true);
        }
    }

    /**
     * The six setup steps below each increment once, which is what components = 6 counts.
     */
    protected void preload( ProgressTracker tracker ) {

        // Just load the resources we need
        resourceSetup();
        tracker.increment();

        this.worldEntity = account.getWorldEntity();
        tracker.increment();
        this.worldAge = ed.getComponent(worldEntity, WorldAge.class);
        tracker.increment();
        this.worldSeed = ed.getComponent(worldEntity, WorldSeed.class);
        tracker.increment();
        Name name = ed.getComponent(worldEntity, Name.class);
        // A world entity without a Name component makes this throw NullPointerException.
        this.worldName = name.getName();
        tracker.increment();

        this.playerPosition = ed.getComponent(characterId, SpawnPosition.class);
        tracker.increment();
        
        log.info("player location:" + playerPosition);
        // Returning here skips all tile and leaf jobs; the world values read above stay set while
        // playerPosition remains null.
        if( playerPosition == null ) {
            log.error("Player has no spawn position:" + characterId);
            this.error = new RuntimeException("Player has no spawn position");
            return;
        }

        // A fresh pool per call, shut down at the end of this method, so it never outlives the
        // preload.
        WorkerPool loaders = new WorkerPool(poolSize);
        // Flooring gives the integer block that all leaf and tile offsets are measured from.
        Vec3i center = playerPosition.getLocation().floor();
        Set<TileId> tiles = new HashSet<>();

        int radius = leafRadius;
        int yRadius = radius + 1;
        Set<LeafId> leafs = new HashSet<>();
        // x and z run from -radius to radius and y from -(radius+1) to radius+1, each step being
        // one leaf size. With radius 2, y offsets -3 to 3 are tried, and any offset that puts
        // loc.y below 0 is dropped.
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                for( int y = -yRadius; y <= yRadius; y++ ) {
                    // Step one leaf (32 units) at a time in each direction
                    Vec3i loc = center.add(x * WorldGrids.LEAF_SIZE, y * WorldGrids.LEAF_SIZE, z * WorldGrids.LEAF_SIZE);

                    // Only bother with it if it's above the world
                    if( loc.y < 0 ) {
                        continue;
                    }

                    LeafId leafId = LeafId.fromWorld(loc);
                    // Each leaf's column tile is added as well, so its terrain gets loaded. The
                    // set collapses duplicates, since many leaves share one tile.
                    tiles.add(leafId.getColumnId().getTileId());
                    leafs.add(leafId);
                }
            }
        }

        // Load some higher level tiles for LOD images they may need
        for( int x = -tileRadius; x <= tileRadius; x++ ) {
            for( int z = -tileRadius; z <= tileRadius; z++ ) {
                // Only x and z matter for a tile, so y is left at the center height.
                TileId tileId = TileId.fromWorld(center.add(x * WorldGrids.TILE_SIZE, 0, z * WorldGrids.TILE_SIZE));
                tiles.add(tileId);
            }
        }

        // First the tiles.
        for( TileId tileId : tiles ) {
            // One job per distinct tile: terrain image, fluid image and trees, then one tracker
            // step.
            loaders.execute(new Job() {
                @Override
                public void runOnWorker() {
                    // Pull the terrain and fluids into memory and
                    // inflate the trees... just to get them ready.
                    log.info("Loading terrain image for:" + tileId);
                    // Several pool threads add here at once, which is why loaded is a synchronized
                    // list.
                    loaded.add(world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.High));

                    log.info("Loading fluid image for:" + tileId);
                    loaded.add(world.getTerrainImage(tileId, TerrainImageType.Fluid, Resolution.High));

                    log.info("Loading trees for:" + tileId);
                    loaded.add(world.getTrees(tileId, null));

                    tracker.increment();
                }
                @Override
                public double runOnUpdate() {
                    return 0;
                }
            });
        }
        for( LeafId leafId : leafs ) {
            // One job per leaf, loading its block, light and fluid data, then one tracker step.
            loaders.execute(new Job() {
                @Override
                public void runOnWorker() {
                    log.info("Loading leaf data for:" + leafId);
                    loaded.add(world.getLeaf(leafId));
                    loaded.add(world.getLight(leafId));
                    loaded.add(world.getFluid(leafId));
                    tracker.increment();
                }
                @Override
                public double runOnUpdate() {
                    return 0;
                }
            });
        }

        // Polls until no job is queued or running; an interrupt stops the wait early, ends the
        // preload with that error and the pool is then shut down with work possibly still pending.
        while( loaders.getQueuedJobCount() + loaders.getActiveJobCount() > 0 ) {
            // Since we're not on the update thread, probably should give
            // the loaders a second to digest all of the jobs
            loaders.update(Double.POSITIVE_INFINITY);
            // Logged once per one-second pass of the wait.
            log.info("Waiting another second...");
            try {
                Thread.sleep(1000);
            } catch( InterruptedException e ) {
                log.error("Interrupted sleeping", e);
                this.error = e;
                // Re-sets the interrupt flag that the catch cleared, so code after this method can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("Preload workers done, shutting them down...");

        // All done
        loaders.shutdownNow(true);
    }

    /**
     * Runs after runOnWorker and passes error along, null on success; the return value 0 carries
     * nothing here.
     */
    @Override
    public double runOnUpdate() {
        if( onDone != null ) {
            onDone.accept(error);
        }
        return 0;
    }

}
