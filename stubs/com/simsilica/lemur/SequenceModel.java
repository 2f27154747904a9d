// Stand-in for the GUI toolkit's sequence model: the current value of a spinner and its neighbours.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

/**
 *  A current value that can step to the next or previous value of a
 *  sequence.  Changing the current value bumps the version.
 */
public interface SequenceModel<T> extends VersionedObject<T> {

    public void setObject( T value );

    public T getNextObject( T value );

    public T getPreviousObject( T value );
}
