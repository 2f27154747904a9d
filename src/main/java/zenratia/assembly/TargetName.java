package zenratia.assembly;

import java.util.Objects;

/**
 *  Names one end of a joint's motion: the verb that moves the joint there ("Close") and the
 *  state it is then in ("Closed").  Without a separate state the verb names both ("Open").
 */
public class TargetName {

    private final String verb;
    private final String state;

    public TargetName( String verb, String state ) {
        this.verb = verb;
        this.state = state;
    }

    public TargetName( String verb ) {
        // TargetName("Open") therefore equals TargetName("Open", "Open").
        this(verb, verb);
    }

    public String getVerb() {
        return verb;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof TargetName) ) {
            return false;
        }
        TargetName other = (TargetName)o;
        // Null verb or state is allowed and equals only another null.
        return Objects.equals(verb, other.verb) && Objects.equals(state, other.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(verb, state);
    }

    @Override
    public String toString() {
        return "TargetName[" + verb + ", " + state + "]";
    }
}
