// Stand-in for the maker's voxel block library: block type and visible-side bits of a cell value.
package com.simsilica.mblock;

/**
 *  A block cell value holds the block type id in bits 0-23 and a six-bit mask of visible sides
 *  in bits 24-29.  Side bit i faces along SIDE_DIRS[i]: north (-z), south (+z), east (+x),
 *  west (-x), up (+y), down (-y); so 16 is the top face and 63 all sides.
 */
public class MaskUtils {

    public static final int NORTH = 0;
    public static final int SOUTH = 1;
    public static final int EAST = 2;
    public static final int WEST = 3;
    public static final int UP = 4;
    public static final int DOWN = 5;

    public static final int[][] SIDE_DIRS = {
        { 0, 0, -1 }, { 0, 0, 1 }, { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }
    };

    private static final int TYPE_MASK = 0xffffff;

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    public static int getSideMask( int value ) {
        return (value >>> 24) & 0x3f;
    }

    public static int setSideMask( int value, int mask ) {
        return getType(value) | (mask & 0x3f) << 24;
    }

    public static boolean isSideVisible( int value, int side ) {
        return (getSideMask(value) & (1 << side)) != 0;
    }

    /**
     *  Recomputes the side mask of every block in the array: a side is visible unless the
     *  neighbor cell holds an opaque block.  Cells beyond the array count as empty.
     */
    public static void calculateSideMasks( CellArray cells ) {
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int type = getType(cells.getCell(x, y, z));
                    if( type == 0 ) {
                        continue;
                    }
                    int mask = 0;
                    for( int side = 0; side < 6; side++ ) {
                        int[] d = SIDE_DIRS[side];
                        int neighbor = getType(cells.getCell(x + d[0], y + d[1], z + d[2], 0));
                        if( !BlockTypeIndex.isOpaque(neighbor) ) {
                            mask |= 1 << side;
                        }
                    }
                    cells.setCell(x, y, z, setSideMask(type, mask));
                }
            }
        }
    }
}
