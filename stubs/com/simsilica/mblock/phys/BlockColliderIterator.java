// Stand-in for the maker's voxel block library: ray hits against block colliders.
package com.simsilica.mblock.phys;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

/**
 *  Filters the cells a BlockIterator walks to those whose type collider the ray really hits,
 *  with the hit point and face normal taken from the collider box.
 */
public class BlockColliderIterator implements Iterator<BlockIterator.Intersection> {

    private final BlockIterator cells;
    private final Collider[] colliders;
    private BlockIterator.Intersection next;

    public BlockColliderIterator( BlockIterator cells, Collider[] colliders ) {
        this.cells = cells;
        this.colliders = colliders;
    }

    protected BlockIterator.Intersection advance() {
        while( cells.hasNext() ) {
            BlockIterator.Intersection hit = cells.next();
            int type = hit.getType();
            Collider c = type < colliders.length ? colliders[type] : null;
            if( c == null ) {
                continue;
            }
            // A ray from the cell's entry point, so distances add to the walk's.
            Vec3d normal = hit.getNormal().clone();
            Rayd ray = new Rayd(hit.getPoint(), cells.getDirection());
            double t = c.intersect(ray, hit.getBlock(), normal);
            if( Double.isNaN(t) ) {
                continue;
            }
            if( t == 0 ) {
                normal = hit.getNormal();
            }
            return new BlockIterator.Intersection(ray.getPoint(t), hit.getBlock(), type,
                                                  hit.getCellValue(), normal, hit.getDistance() + t);
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if( next == null ) {
            next = advance();
        }
        return next != null;
    }

    @Override
    public BlockIterator.Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        BlockIterator.Intersection result = next;
        next = null;
        return result;
    }
}
