// Stand-in for the state-machine library: named states, triggered transitions, terminations and hooks.
package com.simsilica.fsm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A finite state machine.  States are created on first mention.  A trigger moves
 *  the machine along the current state's transition for it, else along a default
 *  transition; a termination (the state's own or a default one) stops the machine.
 *  Leaving a state runs its exit hooks, entering one its enter hooks (also on a
 *  transition back to the same state).  Transition listeners, filtered by from, to,
 *  trigger and payload type (null = any), run between the two.  A trigger fired from
 *  inside a hook is carried out after the current transition completes.  A stopped
 *  machine can be started again.
 */
public class StateMachine<S, T> {

    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private final Map<S, State> states = new LinkedHashMap<>();
    private final Map<T, S> defaultTransitions = new HashMap<>();
    private final List<T> defaultTerminations = new ArrayList<>();
    private final List<Filter> listeners = new ArrayList<>();
    private final List<Runnable> stopHooks = new ArrayList<>();
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    private S start;
    private State current;
    private boolean running;
    private boolean busy;

    public StateMachine() {
    }

    public State setStart( S id ) {
        this.start = id;
        return getState(id);
    }

    public State getState( S id ) {
        return states.computeIfAbsent(id, State::new);
    }

    public State getCurrentState() {
        return current;
    }

    public boolean isRunning() {
        return running;
    }

    public void addDefaultTransition( T trigger, S target ) {
        defaultTransitions.put(trigger, target);
    }

    public void addDefaultTermination( T trigger ) {
        defaultTerminations.add(trigger);
    }

    public <P> void addTransitionListener( S from, S to, T trigger, Class<P> payloadType,
                                           TransitionListener<S> listener ) {
        listeners.add(new Filter(from, to, trigger, payloadType, listener));
    }

    /**
     *  Runs when the machine terminates.
     */
    public void onStop( Runnable r ) {
        stopHooks.add(r);
    }

    public void start() {
        start(null);
    }

    /**
     *  Enters the start state; the payload reaches its enter hooks.
     */
    public synchronized void start( Object payload ) {
        if( running ) {
            throw new IllegalStateException("State machine already running in:" + current);
        }
        if( start == null ) {
            throw new IllegalStateException("No start state");
        }
        running = true;
        current = getState(start);
        TransitionEvent<S> event = new TransitionEvent<>(null, start, null, payload);
        busy = true;
        try {
            current.fire(current.enter, event);
        } finally {
            busy = false;
        }
        runPending();
    }

    public void trigger( T trigger ) {
        trigger(trigger, null);
    }

    /**
     *  Fires the trigger from the current state.  An unknown trigger, or one fired
     *  while the machine is stopped, is logged and ignored.
     */
    public synchronized void trigger( T trigger, Object payload ) {
        if( busy ) {
            pending.add(new Object[] { trigger, payload });
            return;
        }
        busy = true;
        try {
            fire(trigger, payload);
        } finally {
            busy = false;
        }
        runPending();
    }

    @SuppressWarnings("unchecked")
    private void runPending() {
        while( !pending.isEmpty() && !busy ) {
            Object[] next = pending.poll();
            trigger((T)next[0], next[1]);
        }
    }

    private void fire( T trigger, Object payload ) {
        if( !running ) {
            log.warn("Ignoring trigger:" + trigger + " on a stopped state machine");
            return;
        }
        State from = current;
        boolean terminate;
        S target = null;
        if( from.transitions.containsKey(trigger) ) {
            terminate = false;
            target = from.transitions.get(trigger);
        } else if( from.terminations.contains(trigger) ) {
            terminate = true;
        } else if( defaultTransitions.containsKey(trigger) ) {
            terminate = false;
            target = defaultTransitions.get(trigger);
        } else if( defaultTerminations.contains(trigger) ) {
            terminate = true;
        } else {
            log.warn("No transition for:" + trigger + " from:" + from.id);
            return;
        }

        TransitionEvent<S> event = new TransitionEvent<>(from.id, target, trigger, payload);
        from.fire(from.exit, event);
        for( Filter f : new ArrayList<>(listeners) ) {
            if( f.matches(event) ) {
                f.listener.transition(event);
            }
        }
        if( terminate ) {
            current = null;
            running = false;
            pending.clear();
            for( Runnable r : new ArrayList<>(stopHooks) ) {
                r.run();
            }
        } else {
            current = getState(target);
            current.fire(current.enter, event);
        }
    }

    private class Filter {
        final S from;
        final S to;
        final T trigger;
        final Class<?> payloadType;
        final TransitionListener<S> listener;

        Filter( S from, S to, T trigger, Class<?> payloadType, TransitionListener<S> listener ) {
            this.from = from;
            this.to = to;
            this.trigger = trigger;
            this.payloadType = payloadType;
            this.listener = listener;
        }

        boolean matches( TransitionEvent<S> e ) {
            return (from == null || Objects.equals(from, e.getFrom()))
                && (to == null || Objects.equals(to, e.getTo()))
                && (trigger == null || Objects.equals(trigger, e.getTrigger()))
                && (payloadType == null || payloadType.isInstance(e.getPayload()));
        }
    }

    /**
     *  One state: its own transitions and terminations plus enter and exit hooks.
     */
    public class State {
        private final S id;
        private final Map<T, S> transitions = new HashMap<>();
        private final List<T> terminations = new ArrayList<>();
        private final List<TransitionListener<S>> enter = new ArrayList<>();
        private final List<TransitionListener<S>> exit = new ArrayList<>();

        State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        public State addTransition( T trigger, S target ) {
            transitions.put(trigger, target);
            return this;
        }

        public State addTermination( T trigger ) {
            terminations.add(trigger);
            return this;
        }

        public State onEnter( Runnable r ) {
            return onEnter(e -> r.run());
        }

        public State onEnter( TransitionListener<S> l ) {
            enter.add(l);
            return this;
        }

        public State onExit( Runnable r ) {
            return onExit(e -> r.run());
        }

        public State onExit( TransitionListener<S> l ) {
            exit.add(l);
            return this;
        }

        private void fire( List<TransitionListener<S>> hooks, TransitionEvent<S> event ) {
            for( TransitionListener<S> l : new ArrayList<>(hooks) ) {
                l.transition(event);
            }
        }

        @Override
        public String toString() {
            return "State[" + id + "]";
        }
    }
}
