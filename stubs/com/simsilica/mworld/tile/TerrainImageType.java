// Stand-in for the maker's voxel world library: kinds of tile height images.
package com.simsilica.mworld.tile;

/**
 *  A terrain image holds ground heights, a fluid image fluid surface heights.
 */
public enum TerrainImageType {
    Terrain, Fluid
}
