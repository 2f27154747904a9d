// Stand-in for the GUI toolkit's versioned reference: polls a VersionedObject for changes.
package com.simsilica.lemur.core;

/**
 *  Remembers the version of a VersionedObject it last saw.  It starts clean:
 *  update() returns false until the object changes after creation.
 */
public class VersionedReference<T> {

    private final VersionedObject<T> object;
    private long lastVersion;

    public VersionedReference( VersionedObject<T> object ) {
        this.object = object;
        this.lastVersion = object.getVersion();
    }

    /**
     *  Returns true (once) if the object changed since the last update().
     */
    public boolean update() {
        long v = object.getVersion();
        if( v == lastVersion ) {
            return false;
        }
        lastVersion = v;
        return true;
    }

    public T get() {
        return object.getObject();
    }
}
