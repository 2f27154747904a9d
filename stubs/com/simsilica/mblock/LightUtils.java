// Stand-in for the maker's voxel block library: packing of cell light values.
package com.simsilica.mblock;

/**
 *  A light value packs four 0-15 levels: red (bits 0-3), green (4-7), blue (8-11) and
 *  sun (12-15).
 */
public class LightUtils {

    public static final int DIRECT_SUN = toLight(0, 0, 0, 15);

    public static int toLight( int red, int green, int blue, int sun ) {
        return (red & 0xf) | (green & 0xf) << 4 | (blue & 0xf) << 8 | (sun & 0xf) << 12;
    }

    public static int red( int light ) {
        return light & 0xf;
    }

    public static int green( int light ) {
        return (light >> 4) & 0xf;
    }

    public static int blue( int light ) {
        return (light >> 8) & 0xf;
    }

    public static int sun( int light ) {
        return (light >> 12) & 0xf;
    }
}
