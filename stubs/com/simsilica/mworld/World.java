// Stand-in for the maker's voxel world library: the service that answers world data.
package com.simsilica.mworld;

import java.util.List;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  The world by leaves: block cells, fluid and light, tile images and trees, and change
 *  notices.  Answers null for leaves it does not have.
 */
public interface World {

    public LeafData getLeaf( LeafId leafId );

    public FluidData getFluid( LeafId leafId );

    public LightData getLight( LeafId leafId );

    public TerrainImage getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution );

    /**
     *  Tree locations in a tile; a null resolution means all of them.
     */
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution );

    public void addLeafChangeListener( LeafChangeListener l );

    public void removeLeafChangeListener( LeafChangeListener l );

    public void addCellChangeListener( CellChangeListener l );

    public void removeCellChangeListener( CellChangeListener l );

    /**
     *  The block cell value at a world location; 0 where there is no leaf.
     */
    public default int getWorldCell( int x, int y, int z ) {
        LeafId id = LeafId.fromWorld(x, y, z);
        LeafData leaf = getLeaf(id);
        if( leaf == null ) {
            return 0;
        }
        CellArray cells = leaf.getRawCells();
        return cells.getCell(Math.floorMod(x, WorldGrids.LEAF_SIZE), Math.floorMod(y, WorldGrids.LEAF_SIZE),
                             Math.floorMod(z, WorldGrids.LEAF_SIZE));
    }
}
