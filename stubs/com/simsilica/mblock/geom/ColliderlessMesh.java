// Stand-in for the maker's voxel block library: model geometry with no physics collider.
package com.simsilica.mblock.geom;

import com.jme3.scene.Mesh;

/**
 *  A mesh for model geometry whose vertex colors carry its light (4 floats per vertex).
 *  It has no physics collider; picking rays still hit it like any mesh.
 */
public class ColliderlessMesh extends Mesh {

    public ColliderlessMesh() {
    }
}
