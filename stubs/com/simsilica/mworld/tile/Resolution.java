// Stand-in for the maker's voxel world library: detail levels of tile data.
package com.simsilica.mworld.tile;

/**
 *  How finely tile data samples the world: one sample per 1, 4 or 16 columns.
 */
public enum Resolution {
    High(1), Medium(4), Low(16);

    private final int step;

    private Resolution( int step ) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}
