// Stand-in for the GUI toolkit's Selector: a drop-down that picks one item of a VersionedList.
package com.simsilica.lemur;

import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.list.SelectionModel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import java.util.List;

/**
 *  Shows the selected item of a list with a drop-down button; clicking opens
 *  a popup ListBox over the same list and selection, and picking an item
 *  closes it.  The first item is selected when a list gains items while
 *  nothing is selected; a selection past the end of the list is cleared.
 */
public class Selector<T> extends Container {

    public static final String ELEMENT_ID = "selector";

    private final VersionedList<T> model;
    private final VersionedReference<List<T>> modelRef;
    private final SelectionModel selection = new SelectionModel();
    private final VersionedReference<Integer> popupRef;
    private final SelectedItem selectedItem = new SelectedItem();
    private final VersionedReference<T> viewRef;
    private final ValueRenderer<T> renderer = new DefaultValueRenderer<T>();
    private final ListBox<T> listBox;
    private Panel view;

    public Selector( VersionedList<T> model ) {
        this(model, new ElementId(ELEMENT_ID));
    }

    public Selector( VersionedList<T> model, ElementId elementId ) {
        super(new BorderLayout(), true, elementId.child("container"), null);
        this.model = model;
        this.modelRef = model.createReference();
        if( !model.isEmpty() ) {
            selection.setSelection(0);
        }
        this.listBox = new ListBox<>(model, selection, elementId.child("list"));
        this.popupRef = selection.createReference();
        this.viewRef = selectedItem.createReference();
        renderer.configureStyle(elementId.child("item"), null);

        DefaultCursorListener opener = new DefaultCursorListener() {
            @Override
            protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
                if( event.getButtonIndex() == 0 ) {
                    togglePopup();
                }
            }
        };
        Button expand = addChild(new Button("v", elementId.child("down.button")), BorderLayout.Position.East);
        expand.addClickCommands(source -> togglePopup());
        view = renderer.getView(getSelectedItem(), false, null);
        CursorEventControl.addListenersToSpatial(view, opener);
        addChild(view, BorderLayout.Position.Center);
    }

    public SelectionModel getSelectionModel() {
        return selection;
    }

    /**
     *  A reference to the selected item that reports changes of the
     *  selection and of the list.
     */
    public VersionedReference<T> createSelectedItemReference() {
        return selectedItem.createReference();
    }

    public T getSelectedItem() {
        validate();
        Integer i = selection.getSelection();
        return i == null || i >= model.size() ? null : model.get(i);
    }

    /**
     *  Selects the item; null, or an item not in the list, clears the selection.
     */
    public void setSelectedItem( T item ) {
        validate();
        int i = item == null ? -1 : model.indexOf(item);
        if( i < 0 ) {
            selection.clear();
        } else {
            selection.setSelection(i);
        }
    }

    /** Applies list changes to the selection. */
    private void validate() {
        if( !modelRef.update() ) {
            return;
        }
        Integer i = selection.getSelection();
        if( i != null && i >= model.size() ) {
            selection.clear();
            i = null;
        }
        if( i == null && !model.isEmpty() ) {
            selection.setSelection(0);
        }
    }

    protected void togglePopup() {
        PopupState popups = GuiGlobals.getInstance().getPopupState();
        if( popups.isPopup(listBox) ) {
            popups.closePopup(listBox);
            return;
        }
        popupRef.update();
        listBox.setLocalScale(getWorldScale());
        Node gui = popups.getGuiNode();
        Spatial root = this;
        while( root.getParent() != null ) {
            root = root.getParent();
        }
        if( root.getQueueBucket() == Bucket.Gui ) {
            Vector3f below = localToWorld(new Vector3f(0, -getSize().y, 0), null);
            listBox.setLocalTranslation(gui.worldToLocal(below, null));
            popups.showPopup(listBox);
        } else {
            popups.showPopup(listBox);
            popups.centerInGui(listBox);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        validate();
        if( viewRef.update() ) {
            view = renderer.getView(getSelectedItem(), false, view);
        }
        if( popupRef.update() ) {
            PopupState popups = GuiGlobals.getInstance().getPopupState();
            if( popups.isPopup(listBox) ) {
                popups.closePopup(listBox);
            }
        }
        super.updateLogicalState(tpf);
    }

    /** The selected item as a versioned object over both the selection and the list. */
    private class SelectedItem implements VersionedObject<T> {
        @Override
        public long getVersion() {
            validate();
            return selection.getVersion() + model.getVersion();
        }

        @Override
        public T getObject() {
            return getSelectedItem();
        }

        @Override
        public VersionedReference<T> createReference() {
            return new VersionedReference<>(this);
        }
    }
}
