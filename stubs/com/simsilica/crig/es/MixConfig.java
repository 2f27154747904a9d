// Stand-in for the maker's character rig library: one blended animation mix.
package com.simsilica.crig.es;

/**
 *  Names a blend action whose mix value is set from the body position frames.
 */
public class MixConfig implements java.io.Serializable {

    private String blendName;

    public MixConfig( String blendName ) {
        this.blendName = blendName;
    }

    public String getBlendName() {
        return blendName;
    }

    @Override
    public String toString() {
        return "MixConfig[" + blendName + "]";
    }
}
