// Stand-in for the maker's character rig library: the actions of one animation layer.
package com.simsilica.crig.es;

import java.util.Arrays;

/**
 *  A layer and its actions; a value picks the action at its rounded index.
 */
public class LayerConfig implements java.io.Serializable {

    private String layer;
    private String[] actions;

    public LayerConfig( String layer, String... actions ) {
        this.layer = layer;
        this.actions = actions;
    }

    public String getLayer() {
        return layer;
    }

    /**
     *  The action at index round(value), or null when out of range.
     */
    public String getAction( double value ) {
        long i = Math.round(value);
        return i >= 0 && i < actions.length ? actions[(int)i] : null;
    }

    @Override
    public String toString() {
        return "LayerConfig[" + layer + ", " + Arrays.toString(actions) + "]";
    }
}
