// Stand-in for the action library's option: one choice offered to the player, naming the action it runs.
package com.simsilica.action;

import java.util.Arrays;

/**
 *  A choice offered to a player: its display text, the action it runs and the
 *  parameters for that action, plus an optional target the action applies to.
 */
public class Option<T> {

    private T target;
    private String display;
    private String actionId;
    private Object[] parameters;

    protected Option() {
        // For serialization
    }

    public Option( T target, String display, String actionId, Object... parameters ) {
        this.target = target;
        this.display = display;
        this.actionId = actionId;
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public T getTarget() {
        return target;
    }

    public String getDisplay() {
        return display;
    }

    public String getActionId() {
        return actionId;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "Option[" + display + ", action=" + actionId + ", target=" + target
                + ", parameters=" + Arrays.toString(parameters) + "]";
    }
}
