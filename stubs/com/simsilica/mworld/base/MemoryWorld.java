// Stand-in for the maker's voxel world library: a world held in memory, leaves made on demand.
package com.simsilica.mworld.base;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.*;
import com.simsilica.mworld.*;
import com.simsilica.mworld.tile.*;
import com.simsilica.mworld.transaction.CellEdit;

/**
 *  A World whose leaves are kept in a map.  Block and fluid cells of a new leaf come from the
 *  given generators (null for none), side masks computed within the leaf; light is sun light, full in every non-opaque cell with no
 *  opaque block above it up to maxHeight.  Terrain images sample the given ground height
 *  function (null for none), fluid images hold the sea level over ground below it.
 *  setWorldCell() edits a cell, refreshes side masks and light, and notifies the listeners.
 */
public class MemoryWorld implements World {

    private static final int SIZE = WorldGrids.LEAF_SIZE;

    private final Function<LeafId, CellArray> blockGenerator;
    private final Function<LeafId, CellArray> fluidGenerator;
    private final DoubleBinaryOperator groundHeight;
    private final double seaLevel;
    private final int maxHeight;
    private final Map<LeafId, LeafData> leaves = new HashMap<>();
    private final Map<LeafId, FluidData> fluids = new HashMap<>();
    private final Map<LeafId, LightData> lights = new HashMap<>();
    private final List<LeafChangeListener> leafListeners = new CopyOnWriteArrayList<>();
    private final List<CellChangeListener> cellListeners = new CopyOnWriteArrayList<>();

    public MemoryWorld( Function<LeafId, CellArray> blockGenerator, Function<LeafId, CellArray> fluidGenerator,
                        DoubleBinaryOperator groundHeight, double seaLevel, int maxHeight ) {
        this.blockGenerator = blockGenerator;
        this.fluidGenerator = fluidGenerator;
        this.groundHeight = groundHeight;
        this.seaLevel = seaLevel;
        this.maxHeight = maxHeight;
    }

    protected boolean inWorld( LeafId id ) {
        Vec3i origin = id.getWorld(null);
        return origin.y >= 0 && origin.y < maxHeight;
    }

    @Override
    public synchronized LeafData getLeaf( LeafId id ) {
        if( !inWorld(id) ) {
            return null;
        }
        LeafData result = leaves.get(id);
        if( result == null ) {
            CellArray cells = blockGenerator != null ? blockGenerator.apply(id) : null;
            if( cells == null ) {
                cells = new CellArray(SIZE);
            }
            MaskUtils.calculateSideMasks(cells);
            result = new LeafData(id, cells);
            leaves.put(id, result);
        }
        return result;
    }

    @Override
    public synchronized FluidData getFluid( LeafId id ) {
        if( !inWorld(id) ) {
            return null;
        }
        FluidData result = fluids.get(id);
        if( result == null ) {
            CellArray cells = fluidGenerator != null ? fluidGenerator.apply(id) : null;
            result = new FluidData(id, cells != null ? cells : new CellArray(SIZE));
            fluids.put(id, result);
        }
        return result;
    }

    @Override
    public synchronized LightData getLight( LeafId id ) {
        if( !inWorld(id) ) {
            return null;
        }
        LightData result = lights.get(id);
        if( result == null ) {
            result = new LightData(id, calculateLight(id));
            lights.put(id, result);
        }
        return result;
    }

    /**
     *  Sun light of a leaf, going down from the leaf above.
     */
    protected CellArray calculateLight( LeafId id ) {
        CellArray cells = getLeaf(id).getRawCells();
        LightData above = getLight(id.offset(0, 1, 0));
        CellArray light = new CellArray(SIZE);
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                boolean sun = above == null || LightUtils.sun(above.getCell(x, 0, z)) == 15;
                for( int y = SIZE - 1; y >= 0; y-- ) {
                    sun = sun && !BlockTypeIndex.isOpaque(MaskUtils.getType(cells.getCell(x, y, z)));
                    light.setCell(x, y, z, sun ? LightUtils.DIRECT_SUN : 0);
                }
            }
        }
        return light;
    }

    /**
     *  Sets the block type at a world location (side masks are recomputed here and in the six
     *  neighbors), refreshes the light of the leaf column below and tells the listeners.
     */
    public void setWorldCell( int x, int y, int z, int type ) {
        LeafId id = LeafId.fromWorld(x, y, z);
        Set<LeafId> changed = new LinkedHashSet<>();
        List<CellEdit> edits = new ArrayList<>();
        List<CellEdit> lightEdits = new ArrayList<>();
        synchronized( this ) {
            LeafData leaf = getLeaf(id);
            if( leaf == null ) {
                return;
            }
            Vec3i local = new Vec3i(Math.floorMod(x, SIZE), Math.floorMod(y, SIZE), Math.floorMod(z, SIZE));
            int old = leaf.getCell(local.x, local.y, local.z);
            leaf.getRawCells().setCell(local.x, local.y, local.z, MaskUtils.getType(type));
            updateMask(x, y, z, changed);
            for( int[] d : MaskUtils.SIDE_DIRS ) {
                updateMask(x + d[0], y + d[1], z + d[2], changed);
            }
            edits.add(new CellEdit(local, old, leaf.getCell(local.x, local.y, local.z)));

            // Light changes flow downward through the column
            for( LeafId l = id; inWorld(l); l = l.offset(0, -1, 0) ) {
                LightData light = lights.get(l);
                if( light == null ) {
                    continue;
                }
                CellArray fresh = calculateLight(l);
                CellArray cells = light.getRawCells();
                for( int i = 0; i < SIZE; i++ ) {
                    for( int j = 0; j < SIZE; j++ ) {
                        for( int k = 0; k < SIZE; k++ ) {
                            int before = cells.getCell(i, j, k);
                            int after = fresh.getCell(i, j, k);
                            if( before != after ) {
                                cells.setCell(i, j, k, after);
                                changed.add(l);
                                if( l.equals(id) ) {
                                    lightEdits.add(new CellEdit(new Vec3i(i, j, k), before, after));
                                }
                            }
                        }
                    }
                }
            }
        }
        CellChangeEvent cellEvent = new CellChangeEvent(id, edits.toArray(new CellEdit[0]),
                                                        lightEdits.toArray(new CellEdit[0]));
        for( CellChangeListener l : cellListeners ) {
            l.cellChanged(cellEvent);
        }
        changed.add(id);
        for( LeafId leafId : changed ) {
            LeafChangeEvent event = new LeafChangeEvent(leafId);
            for( LeafChangeListener l : leafListeners ) {
                l.leafChanged(event);
            }
        }
    }

    private void updateMask( int x, int y, int z, Set<LeafId> changed ) {
        LeafId id = LeafId.fromWorld(x, y, z);
        LeafData leaf = leaves.get(id);
        if( leaf == null ) {
            return;
        }
        int lx = Math.floorMod(x, SIZE), ly = Math.floorMod(y, SIZE), lz = Math.floorMod(z, SIZE);
        int type = MaskUtils.getType(leaf.getCell(lx, ly, lz));
        if( type == 0 ) {
            leaf.getRawCells().setCell(lx, ly, lz, 0);
            return;
        }
        int mask = 0;
        for( int side = 0; side < 6; side++ ) {
            int[] d = MaskUtils.SIDE_DIRS[side];
            if( !BlockTypeIndex.isOpaque(MaskUtils.getType(getWorldCell(x + d[0], y + d[1], z + d[2]))) ) {
                mask |= 1 << side;
            }
        }
        leaf.getRawCells().setCell(lx, ly, lz, MaskUtils.setSideMask(type, mask));
        changed.add(id);
    }

    /**
     *  Ground or sea heights over the tile, sampled in the middle of each step; NaN where
     *  there is no ground function or no sea.
     */
    @Override
    public TerrainImage getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        int step = resolution.getStep();
        int size = WorldGrids.TILE_SIZE / step;
        Vec3i origin = tileId.getWorld(null);
        float[] heights = new float[size * size];
        for( int z = 0; z < size; z++ ) {
            for( int x = 0; x < size; x++ ) {
                double ground = groundHeight == null ? Double.NaN
                        : groundHeight.applyAsDouble(origin.x + (x + 0.5) * step, origin.z + (z + 0.5) * step);
                double h = type == TerrainImageType.Fluid ? (ground < seaLevel ? seaLevel : Double.NaN) : ground;
                heights[x + z * size] = (float)h;
            }
        }
        return new TerrainImage(tileId, type, resolution, size, heights);
    }

    @Override
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution ) {
        return new ArrayList<>();  // a type the network serializer knows
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        leafListeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        leafListeners.remove(l);
    }

    @Override
    public void addCellChangeListener( CellChangeListener l ) {
        cellListeners.add(l);
    }

    @Override
    public void removeCellChangeListener( CellChangeListener l ) {
        cellListeners.remove(l);
    }
}
