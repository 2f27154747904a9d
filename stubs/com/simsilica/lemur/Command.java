// Stand-in for the GUI toolkit's Command: a callback run with its source.
package com.simsilica.lemur;

/**
 *  A callback given the object that triggered it.
 */
public interface Command<S> {
    void execute( S source );
}
