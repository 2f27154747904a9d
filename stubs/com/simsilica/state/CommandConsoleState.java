// Stand-in for the app-state library's command console: a text line whose typed commands go to a CommandEntry.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.style.ElementId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A one-line text entry at the bottom left.  toggleConsole() (bound to Enter by the
 *  caller) opens it with the keyboard focus; called again it hands the typed text to
 *  the command entry and clears the line, closing the console unless the entry
 *  consumed the command.
 */
public class CommandConsoleState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CommandConsoleState.class);

    public static final ElementId CONTAINER_ID = new ElementId("console.container");
    public static final ElementId FIELD_ID = new ElementId("console.textField");

    private CommandEntry commandEntry;
    private Container console;
    private TextField entry;
    private boolean open;

    public CommandConsoleState() {
    }

    public CommandEntry getCommandEntry() {
        return commandEntry;
    }

    public void setCommandEntry( CommandEntry commandEntry ) {
        this.commandEntry = commandEntry;
    }

    public void toggleConsole() {
        if( !isEnabled() ) {
            return;
        }
        if( !open ) {
            setOpen(true);
            return;
        }
        String cmd = entry.getText().trim();
        entry.setText("");
        boolean consumed = false;
        if( commandEntry != null ) {
            consumed = commandEntry.runCommand(cmd);
        } else if( cmd.length() > 0 ) {
            log.warn("No command entry for:" + cmd);
        }
        if( !consumed ) {
            setOpen(false);
        }
    }

    protected void setOpen( boolean open ) {
        this.open = open;
        if( open ) {
            int w = getApplication().getCamera().getWidth();
            entry.setPreferredWidth(w * 0.5f);
            console.setLocalTranslation(10, (int)(getApplication().getCamera().getHeight() * 0.2f), 0);
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(console);
            GuiGlobals.getInstance().requestFocus(entry);
        } else {
            console.removeFromParent();
            if( GuiGlobals.getInstance().getFocus() == entry ) {
                GuiGlobals.getInstance().requestFocus(null);
            }
        }
    }

    @Override
    protected void initialize( Application app ) {
        console = new Container(CONTAINER_ID);
        entry = console.addChild(new TextField("", FIELD_ID));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        if( open ) {
            setOpen(false);
        }
    }
}
