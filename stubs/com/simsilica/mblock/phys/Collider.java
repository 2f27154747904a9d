// Stand-in for the maker's voxel block library: the solid box of one block type.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The solid part of a block as a box within its unit cell.
 */
public class Collider {

    private final Vec3d min;
    private final Vec3d max;

    public Collider( Vec3d min, Vec3d max ) {
        this.min = min;
        this.max = max;
    }

    /**
     *  Returns the distance along the ray (direction normalized) to where it enters this box
     *  placed in the given block, storing the entry face normal; NaN on a miss.  A ray
     *  starting inside the box hits at distance 0.
     */
    public double intersect( Rayd ray, Vec3i block, Vec3d normalStore ) {
        Vec3d o = ray.getOrigin();
        Vec3d d = ray.getDirection();
        double tNear = Double.NEGATIVE_INFINITY;
        double tFar = Double.POSITIVE_INFINITY;
        int axis = -1;
        for( int i = 0; i < 3; i++ ) {
            double lo = block.get(i) + min.get(i);
            double hi = block.get(i) + max.get(i);
            if( d.get(i) == 0 ) {
                if( o.get(i) < lo || o.get(i) > hi ) {
                    return Double.NaN;
                }
                continue;
            }
            double t1 = (lo - o.get(i)) / d.get(i);
            double t2 = (hi - o.get(i)) / d.get(i);
            if( t1 > t2 ) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if( t1 > tNear ) {
                tNear = t1;
                axis = i;
            }
            tFar = Math.min(tFar, t2);
        }
        if( tNear > tFar || tFar < 0 ) {
            return Double.NaN;
        }
        if( axis >= 0 ) {
            normalStore.set(0, 0, 0).set(axis, d.get(axis) > 0 ? -1 : 1);
        }
        return Math.max(0, tNear);
    }
}
