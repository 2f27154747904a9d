// Stand-in for the maker's voxel world library: the far terrain view (draws no terrain, paints the map textures).
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.sim.Blackboard;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws far terrain and fluid; a plain stand-in that keeps its settings and paints the near
 *  and far map textures from the world's terrain images of the tiles around the view position.
 */
public class FarTerrainState extends AbstractViewState {

    static Logger log = LoggerFactory.getLogger(FarTerrainState.class);

    private static final int MAP_SIZE = 1024;

    private final VersionedHolder<Integer> fluidTriangleCount = new VersionedHolder<>(0);
    // Texels per world unit as the map draws them, and tiles out from the view's tile: enough
    // for the map's largest radius at each scale
    private final MapTextures near = new MapTextures(0.125, 3);
    private final MapTextures far = new MapTextures(0.0625, 7);
    private final Queue<Runnable> painted = new ConcurrentLinkedQueue<>();
    private ExecutorService loader;
    private World world;
    private VersionedHolder<Vec3d> position;
    private TileId center;
    private float seaLevel = Float.NaN;

    public FarTerrainState( Blackboard blackboard ) {
        super(blackboard);
    }

    public VersionedReference<Integer> getTerrainTriangleCount() {
        return getTriangleCount();
    }

    public VersionedReference<Integer> getFluidTriangleCount() {
        return fluidTriangleCount.createReference();
    }

    public Texture getFarTerrainTexture() {
        return far.terrain;
    }

    public Texture getNearTerrainTexture() {
        return near.terrain;
    }

    public Texture getFarFluidTexture() {
        return far.fluid;
    }

    public Texture getNearFluidTexture() {
        return near.fluid;
    }

    @Override
    protected void initialize( Application app ) {
        loader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Far Terrain Loader");
            t.setDaemon(true);
            return t;
        });
        getBlackboard().onInitialize(World.class, w -> world = w);
        getBlackboard().watch("position", (VersionedHolder<Vec3d> p) -> position = p);
    }

    @Override
    protected void cleanup( Application app ) {
        loader.shutdownNow();
    }

    @Override
    public void update( float tpf ) {
        TileId tile = position == null ? null : TileId.fromWorld(position.getObject());
        if( world != null && tile != null && !tile.equals(center) ) {
            center = tile;
            World w = world;
            loader.execute(() -> load(w, tile));
        }
        for( Runnable r; (r = painted.poll()) != null; ) {
            r.run();
        }
    }

    /** Fetches the tiles around the center not painted yet and paints them, far first. */
    protected void load( World world, TileId tile ) {
        try {
            Map<TileId, TerrainImage[]> fetched = new HashMap<>();
            for( TileId id : far.missing(tile) ) {
                fetched.put(id, fetch(world, id));
            }
            if( Float.isNaN(seaLevel) ) {
                // No sea in sight: the lowest ground stands in for its level
                seaLevel = Float.POSITIVE_INFINITY;
                fetched.values().forEach(images -> seaLevel = Math.min(seaLevel, min(images[0])));
            }
            fetched.forEach(far::paint);
            for( TileId id : near.missing(tile) ) {
                near.paint(id, fetched.containsKey(id) ? fetched.get(id) : fetch(world, id));
            }
        } catch( RuntimeException e ) {
            log.error("Error loading map tiles around:" + tile, e);
        }
    }

    private TerrainImage[] fetch( World world, TileId id ) {
        TerrainImage fluid = world.getTerrainImage(id, TerrainImageType.Fluid, Resolution.High);
        for( int i = 0; i < fluid.getSize() * fluid.getSize() && Float.isNaN(seaLevel); i++ ) {
            seaLevel = fluid.getHeight(i % fluid.getSize(), i / fluid.getSize());
        }
        return new TerrainImage[] { world.getTerrainImage(id, TerrainImageType.Terrain, Resolution.High), fluid };
    }

    private static float min( TerrainImage image ) {
        float result = Float.POSITIVE_INFINITY;
        for( int i = 0; i < image.getSize() * image.getSize(); i++ ) {
            result = Math.min(result, image.getHeight(i % image.getSize(), i / image.getSize()));
        }
        return result;
    }

    /**
     *  Water by its depth; above the sea sand at the shore, grass darkening with height,
     *  then rock and snow, lit from the upper left.  Alpha 0 is no water.
     */
    protected int[] colors( float ground, float fluid, double slope ) {
        if( fluid > ground ) {
            double depth = Math.min(1, (fluid - ground) / 96);
            return new int[] { 0, rgba(0.25 - depth * 0.2, 0.45 - depth * 0.3, 0.75 - depth * 0.35, 1) };
        }
        double above = ground - seaLevel;
        double r, g, b;
        if( above < 3 ) {
            r = 0.85; g = 0.78; b = 0.55;
        } else if( above > 300 ) {
            r = 0.95; g = 0.95; b = 0.97;
        } else if( above > 180 ) {
            r = 0.5; g = 0.47; b = 0.43;
        } else {
            double t = above / 180;
            r = 0.3 + t * 0.2; g = 0.55 - t * 0.15; b = 0.25 + t * 0.05;
        }
        double shade = Math.max(0.6, Math.min(1.3, 1 - slope * 0.5));
        return new int[] { rgba(r * shade, g * shade, b * shade, 1), 0 };
    }

    private static int rgba( double r, double g, double b, double a ) {
        int result = 0;
        for( double v : new double[] { r, g, b, a } ) {
            result = (result << 8) | (int)Math.max(0, Math.min(255, Math.round(v * 255)));
        }
        return result;
    }

    /**
     *  One scale of the map: terrain and fluid textures that repeat over the world, texel (0, 0)
     *  at world (0, 0) and rows running toward -z, and the tiles painted into them.
     */
    private class MapTextures {
        final double scale;
        final int radius;
        final Texture2D terrain = create();
        final Texture2D fluid = create();
        final Set<TileId> done = new HashSet<>();

        MapTextures( double scale, int radius ) {
            this.scale = scale;
            this.radius = radius;
        }

        private Texture2D create() {
            // Big-endian so that each int put is RGBA in byte order
            ByteBuffer data = BufferUtils.createByteBuffer(MAP_SIZE * MAP_SIZE * 4).order(ByteOrder.BIG_ENDIAN);
            return new Texture2D(new Image(Image.Format.RGBA8, MAP_SIZE, MAP_SIZE, data, ColorSpace.Linear));
        }

        /** The tiles around the center not painted yet. */
        List<TileId> missing( TileId tile ) {
            Vec3d c = new Vec3d(tile.getWorld(null).x, 0, tile.getWorld(null).z);
            List<TileId> result = new ArrayList<>();
            Set<TileId> wanted = new HashSet<>();
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    TileId id = TileId.fromWorld(c.add(x * WorldGrids.TILE_SIZE, 0, z * WorldGrids.TILE_SIZE));
                    wanted.add(id);
                    if( !done.contains(id) ) {
                        result.add(id);
                    }
                }
            }
            done.retainAll(wanted);
            done.addAll(result);
            return result;
        }

        /** Colours the tile's texels and hands them to the update to put in the textures. */
        void paint( TileId id, TerrainImage[] images ) {
            TerrainImage ground = images[0];
            int size = ground.getSize();
            int texels = (int)(WorldGrids.TILE_SIZE * scale);
            int[] land = new int[texels * texels];
            int[] water = new int[texels * texels];
            for( int z = 0; z < texels; z++ ) {
                for( int x = 0; x < texels; x++ ) {
                    int sx = x * size / texels;
                    int sz = z * size / texels;
                    float h = ground.getHeight(sx, sz);
                    // At the tile's last sample the slope comes from the one before
                    int nx = Math.min(sx + 1, size - 1);
                    int nz = Math.min(sz + 1, size - 1);
                    float dx = ground.getHeight(nx, sz) - ground.getHeight(nx - 1, sz);
                    float dz = ground.getHeight(sx, nz) - ground.getHeight(sx, nz - 1);
                    int[] c = colors(h, images[1].getHeight(sx, sz), (dx + dz) * size / WorldGrids.TILE_SIZE);
                    land[x + z * texels] = c[0];
                    water[x + z * texels] = c[1];
                }
            }
            int x0 = (int)Math.round(id.getWorld(null).x * scale);
            int z0 = (int)Math.round(id.getWorld(null).z * scale);
            painted.add(() -> {
                put(terrain, land, texels, x0, z0);
                put(fluid, water, texels, x0, z0);
            });
        }

        private void put( Texture2D texture, int[] colors, int texels, int x0, int z0 ) {
            ByteBuffer data = texture.getImage().getData(0);
            for( int z = 0; z < texels; z++ ) {
                // World z runs toward the first rows
                int row = Math.floorMod(-z0 - z - 1, MAP_SIZE);
                for( int x = 0; x < texels; x++ ) {
                    data.putInt((row * MAP_SIZE + Math.floorMod(x0 + x, MAP_SIZE)) * 4, colors[x + z * texels]);
                }
            }
            texture.getImage().setUpdateNeeded();
        }
    }
}
