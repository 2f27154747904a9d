// Stand-in for the maker's voxel block library: a shape piece holding other pieces.
package com.simsilica.mblock.phys;

import java.util.ArrayList;
import java.util.List;

/**
 *  A part made of child parts placed relative to it.
 */
public class Group extends Part {

    private final List<Part> children = new ArrayList<>();

    public Group( String name ) {
        super(name, 1);
    }

    public void addChild( Part child ) {
        children.add(child);
    }

    public List<Part> getChildren() {
        return children;
    }
}
