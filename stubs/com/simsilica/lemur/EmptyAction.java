// Stand-in for the GUI toolkit's EmptyAction: an Action that does nothing (e.g. "Ok" that just closes).
package com.simsilica.lemur;

/**
 *  A named action with no effect.
 */
public class EmptyAction extends Action {

    public EmptyAction( String name ) {
        super(name);
    }

    @Override
    public void execute( Button source ) {
    }
}
