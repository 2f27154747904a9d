// Stand-in for the maker's voxel world library: walks a ray through block cells.
package com.simsilica.mworld;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.MaskUtils;

/**
 *  Steps cell by cell along a ray (one cell is one unit) and returns each cell holding a block
 *  type, nearest first, up to maxDistance along the ray.
 */
public class BlockIterator implements Iterator<BlockIterator.Intersection> {

    private final CellData cells;
    private final Vec3d origin;
    private final Vec3d dir;
    private final double maxDistance;

    private final Vec3i cell;
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private double t = 0;
    private Vec3d normal;
    private Intersection next;
    private boolean done;

    public BlockIterator( CellData cells, Rayd ray, int maxDistance ) {
        this.cells = cells;
        this.origin = ray.getOrigin().clone();
        this.dir = ray.getDirection().normalize();
        this.maxDistance = maxDistance;
        this.cell = origin.floor();
        for( int i = 0; i < 3; i++ ) {
            double d = dir.get(i);
            double o = origin.get(i);
            step[i] = d > 0 ? 1 : d < 0 ? -1 : 0;
            tDelta[i] = d == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d);
            double bound = d > 0 ? Math.floor(o) + 1 : Math.floor(o);
            tMax[i] = d == 0 ? Double.POSITIVE_INFINITY : (bound - o) / d;
        }
        // Starting inside a block: it faces back along the ray's strongest axis.
        int major = majorAxis();
        this.normal = new Vec3d().set(major, -step[major]);
    }

    /**
     *  Walks the cells of a world.
     */
    public BlockIterator( World world, Rayd ray, int maxDistance ) {
        this((x, y, z, def) -> world.getWorldCell(x, y, z), ray, maxDistance);
    }

    /**
     *  The ray's direction, normalized.
     */
    public Vec3d getDirection() {
        return dir;
    }

    private int majorAxis() {
        int best = 0;
        for( int i = 1; i < 3; i++ ) {
            if( Math.abs(dir.get(i)) > Math.abs(dir.get(best)) ) {
                best = i;
            }
        }
        return best;
    }

    protected Intersection advance() {
        while( !done && t <= maxDistance ) {
            int value = cells.getCell(cell.x, cell.y, cell.z, 0);
            int type = MaskUtils.getType(value);
            Intersection result = null;
            if( type != 0 ) {
                result = new Intersection(origin.add(dir.mult(t)), cell.clone(), type, value, normal, t);
            }
            // Step to the next cell
            int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            if( tMax[axis] == Double.POSITIVE_INFINITY ) {
                done = true;
            } else {
                t = tMax[axis];
                tMax[axis] += tDelta[axis];
                cell.set(axis == 0 ? cell.x + step[0] : cell.x, axis == 1 ? cell.y + step[1] : cell.y, axis == 2 ? cell.z + step[2] : cell.z);
                normal = new Vec3d().set(axis, -step[axis]);
            }
            if( result != null ) {
                return result;
            }
        }
        done = true;
        return null;
    }

    @Override
    public boolean hasNext() {
        if( next == null && !done ) {
            next = advance();
        }
        return next != null;
    }

    @Override
    public Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Intersection result = next;
        next = null;
        return result;
    }

    /**
     *  One hit: where the ray enters the block, which block, its type and raw cell value, the
     *  normal of the face entered, and the distance along the ray.
     */
    public static class Intersection {
        private final Vec3d point;
        private final Vec3i block;
        private final int type;
        private final int cellValue;
        private final Vec3d normal;
        private final double distance;

        public Intersection( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal, double distance ) {
            this.point = point;
            this.block = block;
            this.type = type;
            this.cellValue = cellValue;
            this.normal = normal;
            this.distance = distance;
        }

        public Vec3d getPoint() {
            return point;
        }

        public Vec3i getBlock() {
            return block;
        }

        public int getType() {
            return type;
        }

        public int getCellValue() {
            return cellValue;
        }

        public Vec3d getNormal() {
            return normal;
        }

        public double getDistance() {
            return distance;
        }

        @Override
        public String toString() {
            return "Intersection[block=" + block + ", type=" + type + ", point=" + point
                    + ", normal=" + normal + ", distance=" + distance + "]";
        }
    }
}
