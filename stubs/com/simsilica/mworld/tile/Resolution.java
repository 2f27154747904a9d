// Stand-in for the maker's voxel world library: detail levels of tile data.
package com.simsilica.mworld.tile;

/**
 *  How finely tile data samples the world: one sample per 16, 32 or 64 columns, so that
 *  a tile's image goes over the network in one message.
 */
public enum Resolution {
    High(16), Medium(32), Low(64);

    private final int step;

    private Resolution( int step ) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}
