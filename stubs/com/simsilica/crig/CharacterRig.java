// Stand-in for the maker's character rig library: drives a character's animation layers.
package com.simsilica.crig;

/**
 *  Plays actions on named animation layers, sets blend mixes, and reads or sets layer times.
 */
public interface CharacterRig {

    public void setLayerAction( String layer, String action );

    public void setMix( String blendName, double value );

    public double getTime( String layer );

    public void setTime( String layer, double time );
}
