// Stand-in for the GUI toolkit's Spinner: shows a SequenceModel's value with up/down buttons and an editor.
package com.simsilica.lemur;

import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.lemur.value.ValueEditor;

/**
 *  Shows the current value of a SequenceModel through a ValueRenderer, with
 *  buttons that step to the next and previous value.  With a ValueEditor
 *  set, clicking the value edits it in place.
 */
public class Spinner<T> extends Container {

    public static final String ELEMENT_ID = "spinner";

    private final SequenceModel<T> model;
    private final VersionedReference<T> ref;
    private final ValueRenderer<T> renderer;
    private final DefaultCursorListener clickToEdit = new DefaultCursorListener() {
        @Override
        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() == 0 ) {
                startEditing();
            }
        }
    };
    private ValueEditor<T> editor;
    private Panel view;
    private Panel editView;

    public Spinner( SequenceModel<T> model ) {
        this(model, new DefaultValueRenderer<T>());
    }

    public Spinner( SequenceModel<T> model, ValueRenderer<T> renderer ) {
        super(new BorderLayout(), true, new ElementId(ELEMENT_ID), null);
        this.model = model;
        this.ref = model.createReference();
        this.renderer = renderer;
        renderer.configureStyle(getElementId().child("value"), null);

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X)),
                                     BorderLayout.Position.East);
        Button up = buttons.addChild(new Button("+", getElementId().child("up.button")));
        up.addClickCommands(source -> model.setObject(model.getNextObject(model.getObject())));
        Button down = buttons.addChild(new Button("-", getElementId().child("down.button")));
        down.addClickCommands(source -> model.setObject(model.getPreviousObject(model.getObject())));
        refreshView();
    }

    public SequenceModel<T> getModel() {
        return model;
    }

    public T getValue() {
        return model.getObject();
    }

    public void setValue( T value ) {
        model.setObject(value);
        refreshView();
    }

    public void setValueEditor( ValueEditor<T> editor ) {
        this.editor = editor;
    }

    protected void refreshView() {
        if( editView != null ) {
            return;
        }
        Panel next = renderer.getView(model.getObject(), false, view);
        if( next != view ) {
            if( view != null ) {
                CursorEventControl.removeListenersFromSpatial(view, clickToEdit);
            }
            view = next;
            CursorEventControl.addListenersToSpatial(view, clickToEdit);
        }
        addChild(view, BorderLayout.Position.Center);
    }

    protected void startEditing() {
        if( editor == null || editView != null ) {
            return;
        }
        Panel edit = editor.startEditing(model.getObject(), value -> stopEditing(value));
        editView = edit;
        addChild(edit, BorderLayout.Position.Center);
        GuiGlobals globals = GuiGlobals.getInstance();
        if( globals != null ) {
            globals.requestFocus(edit);
        }
    }

    protected void stopEditing( T value ) {
        if( editView == null ) {
            return;
        }
        editView = null;
        if( value != null ) {
            model.setObject(value);
        }
        refreshView();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            refreshView();
        }
        super.updateLogicalState(tpf);
    }
}
