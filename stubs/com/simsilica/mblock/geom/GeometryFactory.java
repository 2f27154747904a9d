// Stand-in for the maker's voxel block library: turns cells into scene geometry.
package com.simsilica.mblock.geom;

import com.jme3.scene.Node;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;

/**
 *  Builds meshes for cell arrays.  Cell (x, y, z) spans x..x+1, y..y+1, z..z+1 in the target's
 *  space.  Block cells are MaskUtils values (type and visible sides, BlockTypeIndex types);
 *  lights are LightUtils values read with CellData.getCell, including one cell beyond each
 *  side.  Each call replaces what an earlier call generated into the same target.
 */
public interface GeometryFactory {

    /**
     *  Generates the blocks into target and returns target.
     */
    public Node generateBlocks( Node target, CellArray cells, CellData lights, boolean smoothLighting );

    /**
     *  Generates the fluid surfaces of fluidCells (0 for none) into target and returns target;
     *  blockCells tells which neighbor cells are solid.
     */
    public Node generateFluid( Node target, CellArray fluidCells, CellArray blockCells, CellData lights,
                               boolean smoothLighting );
}
