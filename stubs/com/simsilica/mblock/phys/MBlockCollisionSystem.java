// Stand-in for the maker's voxel block library: ray picks against the world's blocks.
package com.simsilica.mblock.phys;

import java.util.Iterator;

import com.simsilica.mathd.Rayd;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

/**
 *  Picks blocks of a world with the colliders of their types.
 */
public class MBlockCollisionSystem {

    private final World world;
    private final Collider[] colliders;

    public MBlockCollisionSystem( World world, Collider[] colliders ) {
        this.world = world;
        this.colliders = colliders;
    }

    /**
     *  Returns the blocks the ray hits within maxDistance, nearest first.
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, int maxDistance ) {
        return new BlockColliderIterator(new BlockIterator(world, ray, maxDistance), colliders);
    }
}
