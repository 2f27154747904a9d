// Stand-in for the GUI toolkit's list selection model: the selected index of a list, versioned.
package com.simsilica.lemur.list;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  The single selected index of a list view, or null when nothing is
 *  selected.  Each actual change bumps the version.
 */
public class SelectionModel implements VersionedObject<Integer> {

    /**
     * This stub holds at most one index; the library's selection model is a versioned set of
     * indexes and can hold several.
     */
    private Integer selection;
    private long version;

    public Integer getSelection() {
        return selection;
    }

    public void setSelection( int index ) {
        if( selection != null && selection == index ) {
            return;
        }
        this.selection = index;
        version++;
    }

    public void clear() {
        if( selection == null ) {
            return;
        }
        this.selection = null;
        version++;
    }

    @Override
    public Integer getObject() {
        return selection;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public VersionedReference<Integer> createReference() {
        return new VersionedReference<>(this);
    }

    /**
     *  A reference whose value is the selected index (null for none).
     */
    public VersionedReference<Integer> createSelectionReference() {
        return createReference();
    }

    @Override
    public String toString() {
        return "SelectionModel[" + selection + "]";
    }
}
