// Stand-in for the maker's double/int math library: a double precision rotation quaternion.
package com.simsilica.mathd;

import com.jme3.math.Quaternion;

/**
 *  A mutable quaternion of doubles, with the same angle conventions as jME's Quaternion.
 */
public class Quatd implements Cloneable, java.io.Serializable {

    public static final Quatd IDENTITY = new Quatd();

    public double x;
    public double y;
    public double z;
    public double w = 1;

    public Quatd() {
    }

    public Quatd( double x, double y, double z, double w ) {
        set(x, y, z, w);
    }

    public Quatd( Quaternion q ) {
        set(q.getX(), q.getY(), q.getZ(), q.getW());
    }

    public Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    public double get( int index ) {
        switch( index ) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            case 3: return w;
            default: throw new IndexOutOfBoundsException("Index:" + index);
        }
    }

    public Quatd set( int index, double value ) {
        switch( index ) {
            case 0: x = value; break;
            case 1: y = value; break;
            case 2: z = value; break;
            case 3: w = value; break;
            default: throw new IndexOutOfBoundsException("Index:" + index);
        }
        return this;
    }

    /**
     *  Sets this rotation from x (pitch), y (yaw) and z (roll) angles in radians, applied as
     *  yaw * roll * pitch, and returns this.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        double sx = Math.sin(xAngle * 0.5), cx = Math.cos(xAngle * 0.5);
        double sy = Math.sin(yAngle * 0.5), cy = Math.cos(yAngle * 0.5);
        double sz = Math.sin(zAngle * 0.5), cz = Math.cos(zAngle * 0.5);
        double cycz = cy * cz;
        double sysz = sy * sz;
        double cysz = cy * sz;
        double sycz = sy * cz;
        set(cycz * sx + sysz * cx,
            sycz * cx + cysz * sx,
            cysz * cx - sycz * sx,
            cycz * cx - sysz * sx);
        return normalizeLocal();
    }

    public Quatd fromAngles( double[] angles ) {
        return fromAngles(angles[0], angles[1], angles[2]);
    }

    /**
     *  Returns the x, y, z angles (radians) of this rotation in store (created if null).
     */
    public double[] toAngles( double[] store ) {
        if( store == null ) {
            store = new double[3];
        }
        double sqw = w * w;
        double sqx = x * x;
        double sqy = y * y;
        double sqz = z * z;
        double unit = sqx + sqy + sqz + sqw;
        double test = x * y + z * w;
        if( test > 0.499 * unit ) {
            store[1] = 2 * Math.atan2(x, w);
            store[2] = Math.PI / 2;
            store[0] = 0;
        } else if( test < -0.499 * unit ) {
            store[1] = -2 * Math.atan2(x, w);
            store[2] = -Math.PI / 2;
            store[0] = 0;
        } else {
            store[1] = Math.atan2(2 * y * w - 2 * x * z, sqx - sqy - sqz + sqw);
            store[2] = Math.asin(2 * test / unit);
            store[0] = Math.atan2(2 * x * w - 2 * y * z, -sqx + sqy - sqz + sqw);
        }
        return store;
    }

    /**
     *  Returns this * q as a new quaternion.
     */
    public Quatd mult( Quatd q ) {
        return new Quatd(w * q.x + x * q.w + y * q.z - z * q.y,
                         w * q.y - x * q.z + y * q.w + z * q.x,
                         w * q.z + x * q.y - y * q.x + z * q.w,
                         w * q.w - x * q.x - y * q.y - z * q.z);
    }

    /**
     *  Rotates v by this quaternion into a new vector.
     */
    public Vec3d mult( Vec3d v ) {
        return mult(v, null);
    }

    /**
     *  Rotates v by this quaternion into store (created if null; may be v).
     */
    public Vec3d mult( Vec3d v, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        // t = 2 * (q.xyz cross v); result = v + w * t + q.xyz cross t
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return store.set(v.x + w * tx + (y * tz - z * ty),
                         v.y + w * ty + (z * tx - x * tz),
                         v.z + w * tz + (x * ty - y * tx));
    }

    public double norm() {
        return x * x + y * y + z * z + w * w;
    }

    public Quatd normalizeLocal() {
        double n = Math.sqrt(norm());
        if( n != 0 && n != 1 ) {
            set(x / n, y / n, z / n, w / n);
        }
        return this;
    }

    /**
     *  Returns the inverse rotation, or null for a zero quaternion.
     */
    public Quatd inverse() {
        double n = norm();
        if( n <= 0 ) {
            return null;
        }
        return new Quatd(-x / n, -y / n, -z / n, w / n);
    }

    /**
     *  Sets this to the spherical interpolation from 'from' to 'to' by t, along the shorter arc.
     */
    public Quatd slerpLocal( Quatd from, Quatd to, double t ) {
        double dot = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;
        double sign = 1;
        if( dot < 0 ) {
            dot = -dot;
            sign = -1;
        }
        double a = 1 - t;
        double b = t;
        if( 1 - dot > 0.0001 ) {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            a = Math.sin((1 - t) * theta) / sin;
            b = Math.sin(t * theta) / sin;
        }
        b *= sign;
        set(a * from.x + b * to.x, a * from.y + b * to.y, a * from.z + b * to.z, a * from.w + b * to.w);
        return normalizeLocal();
    }

    public Quaternion toQuaternion() {
        return new Quaternion((float)x, (float)y, (float)z, (float)w);
    }

    @Override
    public Quatd clone() {
        return new Quatd(x, y, z, w);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Quatd) ) {
            return false;
        }
        Quatd q = (Quatd)o;
        return Double.compare(x, q.x) == 0 && Double.compare(y, q.y) == 0
                && Double.compare(z, q.z) == 0 && Double.compare(w, q.w) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(x);
        h = h * 31 + Double.hashCode(y);
        h = h * 31 + Double.hashCode(z);
        return h * 31 + Double.hashCode(w);
    }

    @Override
    public String toString() {
        return "Quatd[" + x + ", " + y + ", " + z + ", " + w + "]";
    }
}
