// Stand-in for the maker's double/int math library: an integer 3D vector (cells, block positions).
package com.simsilica.mathd;

import com.jme3.math.Vector3f;

/**
 *  A mutable vector of three ints.
 */
public class Vec3i implements Cloneable, java.io.Serializable {

    public int x;
    public int y;
    public int z;

    public Vec3i() {
    }

    public Vec3i( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i set( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3i set( Vec3i v ) {
        return set(v.x, v.y, v.z);
    }

    public int get( int index ) {
        switch( index ) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            default: throw new IndexOutOfBoundsException("Index:" + index);
        }
    }

    public Vec3i add( int x, int y, int z ) {
        return new Vec3i(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3i addLocal( int x, int y, int z ) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i subtract( int x, int y, int z ) {
        return new Vec3i(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3i subtractLocal( Vec3i v ) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vec3d toVec3d() {
        return new Vec3d(x, y, z);
    }

    public Vector3f toVector3f() {
        return new Vector3f(x, y, z);
    }

    @Override
    public Vec3i clone() {
        return new Vec3i(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3i) ) {
            return false;
        }
        Vec3i other = (Vec3i)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Vec3i[" + x + ", " + y + ", " + z + "]";
    }
}
