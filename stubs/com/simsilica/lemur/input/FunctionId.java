// Stand-in for the GUI toolkit's FunctionId: a named input function, optionally in a group.
package com.simsilica.lemur.input;

import java.util.Objects;

/**
 *  Identifies an input function ("Game Menu") within a group ("In Game"); the
 *  input mapper maps keys, buttons and axes to it.  A function without a group is always active.
 */
public class FunctionId {

    private final String group;
    private final String id;

    public FunctionId( String id ) {
        this(null, id);
    }

    public FunctionId( String group, String id ) {
        this.group = group;
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof FunctionId) ) {
            return false;
        }
        FunctionId other = (FunctionId)o;
        return Objects.equals(group, other.group) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, id);
    }

    @Override
    public String toString() {
        return "FunctionId[" + (group == null ? "" : group + ":") + id + "]";
    }
}
