// Stand-in for the simulation library's blackboard listener: told of every value set on a blackboard.
package com.simsilica.sim;

/**
 *  Notified whenever a blackboard value is set.  The id is the key as a string
 *  (a class key gives its name) and type is the value's class.
 */
public interface BlackboardListener {

    public void valueSet( String id, Class type, Object value );
}
