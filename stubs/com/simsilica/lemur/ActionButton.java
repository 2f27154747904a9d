// Stand-in for the GUI toolkit's ActionButton: a Button that shows and runs an Action.
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;

/**
 *  A button labelled with its action's name that runs the action on click and
 *  follows the action's enabled flag and name.
 */
public class ActionButton extends Button {

    private final Action action;

    public ActionButton( Action action ) {
        this(action, new ElementId(ELEMENT_ID), null);
    }

    public ActionButton( Action action, ElementId elementId ) {
        this(action, elementId, null);
    }

    public ActionButton( Action action, ElementId elementId, String style ) {
        super(action.getName(), false, elementId, style);
        this.action = action;
        addClickCommands(source -> action.execute(this));
        applyStyles();
    }

    @Override
    public void setEnabled( boolean enabled ) {
        if( action != null ) {
            action.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( action.isEnabled() != isEnabled() ) {
            super.setEnabled(action.isEnabled());
        }
        if( action.getName() != null && !action.getName().equals(getText()) ) {
            setText(action.getName());
        }
        super.updateLogicalState(tpf);
    }
}
