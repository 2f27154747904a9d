// Stand-in for the GUI toolkit's versioned value: an object whose changes bump a version number.
package com.simsilica.lemur.core;

/**
 *  Something that holds a value and counts its changes so that readers
 *  can poll for them through a VersionedReference.
 */
public interface VersionedObject<T> {

    long getVersion();

    T getObject();

    VersionedReference<T> createReference();
}
