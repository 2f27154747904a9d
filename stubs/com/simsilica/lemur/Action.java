// Stand-in for the GUI toolkit's Action: a named, enable-able command that ActionButtons run.
package com.simsilica.lemur;

/**
 *  A named command for an ActionButton; the button shows the name and runs
 *  execute(button) when clicked (source may be null when run directly).
 */
public abstract class Action {

    private String name;
    private boolean enabled = true;

    public Action() {
    }

    public Action( String name ) {
        this.name = name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void execute( Button source );

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
