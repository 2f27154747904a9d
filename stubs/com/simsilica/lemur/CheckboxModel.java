// Stand-in for the GUI toolkit's CheckboxModel: the checked state behind a Checkbox.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

/**
 *  A versioned boolean.
 */
public interface CheckboxModel extends VersionedObject<Boolean> {

    void setChecked( boolean checked );

    boolean isChecked();
}
