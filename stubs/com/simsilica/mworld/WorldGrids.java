// Stand-in for the maker's voxel world library: the grids the world is divided by.
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;

/**
 *  Leaves are 32 cells on each side; tiles are 1024 by 1024 columns of leaves.
 */
public class WorldGrids {

    public static final int LEAF_SIZE = 32;
    public static final int TILE_SIZE = 1024;

    public static final Grid LEAF_GRID = new Grid(LEAF_SIZE);
    public static final Grid TILE_GRID = new Grid(TILE_SIZE, Integer.MAX_VALUE / 2, TILE_SIZE);
}
