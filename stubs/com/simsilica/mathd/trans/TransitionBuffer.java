// Stand-in for the maker's double/int math library: a short history of timed transitions.
package com.simsilica.mathd.trans;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 *  Keeps the most recent transitions in start-time order so a reader can find the one covering
 *  a given time.  Written by one thread and read by another, so access is synchronized.
 */
public class TransitionBuffer<T extends PositionTransition3d> {

    private final int size;
    private final Deque<T> transitions;

    public TransitionBuffer( int size ) {
        this.size = size;
        this.transitions = new ArrayDeque<>(size);
    }

    /**
     *  Adds a transition; one that starts before the last one replaces the history.
     */
    public synchronized void addTransition( T transition ) {
        T last = transitions.peekLast();
        if( last != null && transition.getStartTime() < last.getStartTime() ) {
            transitions.clear();
        }
        transitions.addLast(transition);
        while( transitions.size() > size ) {
            transitions.removeFirst();
        }
    }

    /**
     *  Returns the transition that contains time, else the earliest one if time is before all of
     *  them, else the latest one that starts at or before time; null when empty.
     */
    public synchronized T getTransition( long time ) {
        T result = null;
        for( T t : transitions ) {
            if( t.containsTime(time) ) {
                return t;
            }
            if( result == null || t.getStartTime() <= time ) {
                result = t;
            }
        }
        return result;
    }

    public synchronized T getLast() {
        return transitions.peekLast();
    }
}
