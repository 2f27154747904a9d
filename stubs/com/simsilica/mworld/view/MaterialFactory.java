// Stand-in for the maker's voxel world library: supplies the material of a far view.
package com.simsilica.mworld.view;

import com.jme3.material.Material;

/**
 *  Makes the material a terrain, tree or point cloud view draws with.
 */
public interface MaterialFactory {
    public Material createMaterial();
}
