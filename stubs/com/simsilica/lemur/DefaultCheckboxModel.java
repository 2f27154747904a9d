// Stand-in for the GUI toolkit's DefaultCheckboxModel: a plain checked flag with a version.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedReference;

/**
 *  Holds the checked state; changing it bumps the version.
 */
public class DefaultCheckboxModel implements CheckboxModel {

    private boolean checked;
    private long version;

    public DefaultCheckboxModel() {
    }

    public DefaultCheckboxModel( boolean checked ) {
        this.checked = checked;
    }

    @Override
    public void setChecked( boolean checked ) {
        if( this.checked == checked ) {
            return;
        }
        this.checked = checked;
        version++;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public Boolean getObject() {
        return isChecked();
    }

    @Override
    public VersionedReference<Boolean> createReference() {
        return new VersionedReference<>(this);
    }
}
