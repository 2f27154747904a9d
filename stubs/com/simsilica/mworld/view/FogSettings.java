// Stand-in for the maker's voxel world library: shared fog color and distance.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  The fog every view applies; each change bumps the version so views can refresh.
 */
public class FogSettings implements VersionedObject<FogSettings> {

    private ColorRGBA fogColor = new ColorRGBA(0.7f, 0.7f, 0.8f, 1);
    private float fogDistance = 1024;
    private long version;

    public FogSettings() {
    }

    public void setFogColor( ColorRGBA fogColor ) {
        this.fogColor = fogColor.clone();
        version++;
    }

    public ColorRGBA getFogColor() {
        return fogColor;
    }

    public void setFogDistance( float fogDistance ) {
        this.fogDistance = fogDistance;
        version++;
    }

    public float getFogDistance() {
        return fogDistance;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public FogSettings getObject() {
        return this;
    }

    @Override
    public VersionedReference<FogSettings> createReference() {
        return new VersionedReference<>(this);
    }
}
