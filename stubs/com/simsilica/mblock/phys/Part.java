// Stand-in for the maker's voxel block library: one piece of a block shape.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A named piece of a shape, placed and scaled relative to its parent.
 */
public abstract class Part {

    private final String name;
    private double scale;
    private Vec3d localPosition = new Vec3d();
    private Quatd localOrientation = new Quatd();

    protected Part( String name, double scale ) {
        this.name = name;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public double getScale() {
        return scale;
    }

    public void setLocalPosition( Vec3d localPosition ) {
        this.localPosition = localPosition;
    }

    public Vec3d getLocalPosition() {
        return localPosition;
    }

    public void setLocalOrientation( Quatd localOrientation ) {
        this.localOrientation = localOrientation;
    }

    public Quatd getLocalOrientation() {
        return localOrientation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", scale=" + scale + "]";
    }
}
