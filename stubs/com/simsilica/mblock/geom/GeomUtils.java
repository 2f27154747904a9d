// Stand-in for the maker's voxel block library: post-processing of generated block geometry.
package com.simsilica.mblock.geom;

import java.util.function.Predicate;

import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;

/**
 *  Carving marks scaled-down block geometry as carved: a plain stand-in, it records the scale
 *  in user data "carveScale" of each geometry the filter includes and leaves the meshes as
 *  they are.
 */
public class GeomUtils {

    public static final String CARVE_SCALE = "carveScale";

    public static int carve( Spatial root, float scale ) {
        return carve(root, scale, (geom) -> true);
    }

    /**
     *  Returns the number of geometries carved.
     */
    public static int carve( Spatial root, float scale, Predicate<Geometry> includes ) {
        int[] count = new int[1];
        root.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                if( includes.test(geom) ) {
                    geom.setUserData(CARVE_SCALE, scale);
                    count[0]++;
                }
            }
        });
        return count[0];
    }
}
