// Stand-in for the maker's character rig library: sets up loaded character models.
package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;

/**
 *  The rig type of models loaded as spatials: configuring one gives it an AttachmentControl.
 */
public class SpatialRigType {

    public SpatialRigType() {
    }

    public void configureSpatial( Spatial spatial ) {
        if( spatial.getControl(AttachmentControl.class) == null ) {
            spatial.addControl(new AttachmentControl());
        }
    }
}
