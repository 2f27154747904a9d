// Stand-in for the maker's voxel block library: the name of a block type.
package com.simsilica.mblock;

import java.util.Objects;

/**
 *  Names a block type by its material name ("grass") and its shape ("cube", "slab", "plant").
 *  The material name is also the key of the block's material in the material registry.
 */
public class BlockName implements java.io.Serializable {

    private final String name;
    private final String shape;

    public BlockName( String name, String shape ) {
        this.name = name;
        this.shape = shape;
    }

    public String getName() {
        return name;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(name, other.name) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, shape);
    }

    @Override
    public String toString() {
        return name + ":" + shape;
    }
}
