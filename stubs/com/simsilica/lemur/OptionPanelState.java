// Stand-in for the GUI toolkit's OptionPanelState: modal message popups with a row of option buttons.
package com.simsilica.lemur;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;

import com.simsilica.lemur.style.ElementId;

/**
 *  show(title, message, options...) opens a centred modal window with the title,
 *  the message and one button per option; a click runs the option and closes the
 *  window.  Without options an "Ok" button just closes it.
 */
public class OptionPanelState extends BaseAppState {

    private Container current;

    public OptionPanelState() {
        setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        close();
    }

    public void show( String title, String message, Action... options ) {
        close();
        ElementId id = new ElementId("optionPanel");
        Container window = new Container(id);
        if( title != null ) {
            window.addChild(new Label(title, id.child("title.label")));
        }
        Label text = window.addChild(new Label(message, id.child("message.label")));
        text.setMaxWidth(600);
        Container buttons = window.addChild(new Container(
                new com.simsilica.lemur.component.SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even),
                id.child("buttons.container")));
        if( options == null || options.length == 0 ) {
            options = new Action[] { new EmptyAction("Ok") };
        }
        for( Action a : options ) {
            ActionButton b = buttons.addChild(new ActionButton(a, id.child("button")));
            b.addClickCommands(source -> close());
        }
        current = window;
        GuiGlobals.getInstance().getPopupState().centerInGui(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    public Container getCurrent() {
        if( current != null && current.getParent() == null ) {
            current = null;
        }
        return current;
    }

    public void close() {
        if( current != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(current);
            current = null;
        }
    }
}
