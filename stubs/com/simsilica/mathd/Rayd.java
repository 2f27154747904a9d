// Stand-in for the maker's double/int math library: a ray of double precision.
package com.simsilica.mathd;

/**
 *  A ray from an origin along a direction.
 */
public class Rayd implements java.io.Serializable {

    private Vec3d origin;
    private Vec3d direction;

    public Rayd( Vec3d origin, Vec3d direction ) {
        this.origin = origin;
        this.direction = direction;
    }

    public Vec3d getOrigin() {
        return origin;
    }

    public Vec3d getDirection() {
        return direction;
    }

    /**
     *  Returns origin + direction * distance.
     */
    public Vec3d getPoint( double distance ) {
        return origin.add(direction.mult(distance));
    }

    @Override
    public String toString() {
        return "Rayd[origin=" + origin + ", direction=" + direction + "]";
    }
}
