// Stand-in for the GUI toolkit's versioned holder: a single value whose changes bump a version.
package com.simsilica.lemur.core;

import java.util.Objects;

/**
 *  Holds one value; setObject() always counts as a change, updateObject()
 *  only when the new value differs.
 */
public class VersionedHolder<T> implements VersionedObject<T> {

    private T object;
    private long version;

    public VersionedHolder() {
    }

    public VersionedHolder( T object ) {
        this.object = object;
    }

    public void setObject( T object ) {
        this.object = object;
        incrementVersion();
    }

    /**
     *  Sets the value and returns true if it differs from the current one.
     */
    public boolean updateObject( T object ) {
        if( Objects.equals(this.object, object) ) {
            return false;
        }
        setObject(object);
        return true;
    }

    @Override
    public T getObject() {
        return object;
    }

    public void incrementVersion() {
        version++;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public VersionedReference<T> createReference() {
        return new VersionedReference<>(this);
    }
}
