// Stand-in for the maker's voxel block library: copying and measuring cell arrays.
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

/**
 *  Static helpers over CellArray.
 */
public class CellUtils {

    /**
     *  Copies a box of xs by ys by zs cells from src at (sx, sy, sz) to dst at (dx, dy, dz).
     *  Source cells out of range read as 0; destination cells out of range are skipped.
     */
    public static void copyData( CellArray src, int sx, int sy, int sz,
                                 CellArray dst, int dx, int dy, int dz,
                                 int xs, int ys, int zs ) {
        for( int x = 0; x < xs; x++ ) {
            for( int y = 0; y < ys; y++ ) {
                for( int z = 0; z < zs; z++ ) {
                    if( dst.contains(dx + x, dy + y, dz + z) ) {
                        dst.setCell(dx + x, dy + y, dz + z, src.getCell(sx + x, sy + y, sz + z, 0));
                    }
                }
            }
        }
    }

    /**
     *  Returns {min, max}, the inclusive bounds of the cells with a block type.  An array with
     *  none gives the single cell at the origin.
     */
    public static Vec3i[] calculateSize( CellArray cells ) {
        Vec3i min = null;
        Vec3i max = null;
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    if( MaskUtils.getType(cells.getCell(x, y, z)) == 0 ) {
                        continue;
                    }
                    if( min == null ) {
                        min = new Vec3i(x, y, z);
                        max = new Vec3i(x, y, z);
                    } else {
                        min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
                        max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
                    }
                }
            }
        }
        if( min == null ) {
            return new Vec3i[] { new Vec3i(), new Vec3i() };
        }
        return new Vec3i[] { min, max };
    }
}
