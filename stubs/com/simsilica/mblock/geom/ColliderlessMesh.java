// Stand-in for the maker's voxel block library: a mesh that picking rays pass through.
package com.simsilica.mblock.geom;

import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Matrix4f;
import com.jme3.scene.Mesh;

/**
 *  A mesh that never reports collisions, for model geometry whose vertex colors carry its
 *  light (4 floats per vertex).
 */
public class ColliderlessMesh extends Mesh {

    public ColliderlessMesh() {
    }

    @Override
    public int collideWith( Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound,
                            CollisionResults results ) {
        return 0;
    }
}
