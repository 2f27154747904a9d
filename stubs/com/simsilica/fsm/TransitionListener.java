// Stand-in for the state-machine library's transition listener: called as the machine moves between states.
package com.simsilica.fsm;

/**
 *  Told about a state machine transition.
 */
public interface TransitionListener<S> {

    public void transition( TransitionEvent<S> event );
}
