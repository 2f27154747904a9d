// Stand-in for the state-machine library's transition event: the from/to states, trigger and payload of a move.
package com.simsilica.fsm;

/**
 *  Describes one transition: the state left (null on start), the state entered
 *  (null on termination), the trigger (null on start) and the trigger's payload.
 */
public class TransitionEvent<S> {

    private final S from;
    private final S to;
    private final Object trigger;
    private final Object payload;

    public TransitionEvent( S from, S to, Object trigger, Object payload ) {
        this.from = from;
        this.to = to;
        this.trigger = trigger;
        this.payload = payload;
    }

    public S getFrom() {
        return from;
    }

    public S getTo() {
        return to;
    }

    public Object getTrigger() {
        return trigger;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     *  Returns the payload as the type, or null if it is not one.
     */
    public <P> P getPayload( Class<P> type ) {
        return type.isInstance(payload) ? type.cast(payload) : null;
    }

    @Override
    public String toString() {
        return "TransitionEvent[" + from + " -" + trigger + "-> " + to + ", payload=" + payload + "]";
    }
}
