// Stand-in for the maker's character rig library: the shape of a rigged character.
package com.simsilica.crig;

import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

/**
 *  A shape drawn by a rigged model instead of block parts; the rig type tells how to set up
 *  the model.
 */
public class RigShape<T> extends MBlockShape {

    private final T rigType;

    public RigShape( Part part, T rigType ) {
        super(part);
        this.rigType = rigType;
    }

    public T getRigType() {
        return rigType;
    }
}
