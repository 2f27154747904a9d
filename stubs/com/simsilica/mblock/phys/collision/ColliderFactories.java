// Stand-in for the maker's voxel block library: makes colliders for block types.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.Collider;

/**
 *  Builds one collider per block type by its shape: a "slab" is the lower half of the cell,
 *  other solid shapes the whole cell.  Non-solid types get none, unless includeNonSolid is
 *  set (for picking), when they get the whole cell too.
 */
public class ColliderFactories {

    private final boolean includeNonSolid;

    public ColliderFactories( boolean includeNonSolid ) {
        this.includeNonSolid = includeNonSolid;
    }

    /**
     *  Returns colliders indexed like the types array, null where a type has none.
     */
    public Collider[] createColliders( BlockType[] types ) {
        Collider[] result = new Collider[types.length];
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null || (!type.isSolid() && !includeNonSolid) ) {
                continue;
            }
            double top = "slab".equals(type.getShape()) ? 0.5 : 1;
            result[i] = new Collider(new Vec3d(0, 0, 0), new Vec3d(1, top, 1));
        }
        return result;
    }
}
