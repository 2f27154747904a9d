// Stand-in for the maker's physics extension: the mass of a body.
package com.simsilica.ext.mphys;

/**
 *  A body's mass; 0 means static.
 */
public class Mass implements java.io.Serializable {

    private double mass;

    public Mass( double mass ) {
        this.mass = mass;
    }

    @Override
    public String toString() {
        return "Mass[" + mass + "]";
    }
}
