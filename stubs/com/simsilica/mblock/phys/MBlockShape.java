// Stand-in for the maker's voxel block library: the physical form of an object.
package com.simsilica.mblock.phys;

/**
 *  An object's shape: a root part, either a cell array or a group of parts.
 */
public class MBlockShape {

    private final Part part;

    public MBlockShape( Part part ) {
        this.part = part;
    }

    public Part getPart() {
        return part;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + part + "]";
    }
}
