// Stand-in for the GUI toolkit's ListBox: a scrollable list of rendered items with a single selection.
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.list.SelectionModel;
import com.simsilica.lemur.style.ElementId;
import java.util.List;

/**
 *  Shows up to 'visibleItems' items of a VersionedList, each made by the
 *  cell renderer (a Button with toString() by default), with a vertical
 *  slider when there are more.  Clicking an item selects it; the selected
 *  cell gets a highlight background.  The view follows changes of the list
 *  and the selection, and a selection past the end of the list is cleared.
 */
public class ListBox<T> extends Container {

    public static final String ELEMENT_ID = "list";

    private static final ColorRGBA HIGHLIGHT = new ColorRGBA(0.4f, 0.6f, 1f, 0.5f);

    private final VersionedList<T> model;
    private final SelectionModel selection;
    private final VersionedReference<List<T>> modelRef;
    private final VersionedReference<Integer> selectionRef;
    private ValueRenderer<T> cellRenderer = new DefaultCellRenderer<T>();
    private int visibleItems = 5;
    private int offset;
    private boolean dirty = true;

    private final Container cells;
    private final DefaultRangedValueModel scrollModel = new DefaultRangedValueModel(0, 1, 1);
    private final VersionedReference<Double> scrollRef = scrollModel.createReference();
    private final Slider scroll;

    public ListBox( VersionedList<T> model ) {
        this(model, new SelectionModel(), new ElementId(ELEMENT_ID));
    }

    ListBox( VersionedList<T> model, SelectionModel selection, ElementId id ) {
        super(new BorderLayout(), true, id.child("container"), null);
        this.model = model;
        this.selection = selection;
        this.modelRef = model.createReference();
        this.selectionRef = selection.createReference();
        // Rows keep their own height from the top; each spans the full width
        this.cells = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even),
                                            id.child("items")), BorderLayout.Position.Center);
        this.scroll = new Slider(scrollModel, Axis.Y);
        refresh();
    }

    public VersionedList<T> getModel() {
        return model;
    }

    public SelectionModel getSelectionModel() {
        return selection;
    }

    public void setCellRenderer( ValueRenderer<T> renderer ) {
        this.cellRenderer = renderer;
        dirty = true;
    }

    public void setVisibleItems( int count ) {
        this.visibleItems = Math.max(1, count);
        dirty = true;
    }

    /**
     *  The selected item, or null when nothing (or nothing valid) is selected.
     */
    public T getSelectedItem() {
        Integer i = selection.getSelection();
        if( i == null || i < 0 || i >= model.size() ) {
            return null;
        }
        return model.get(i);
    }

    /**
     *  Selects the item, or clears the selection if the list does not hold it.
     */
    public void setSelectedItem( T item ) {
        int i = model.indexOf(item);
        if( i < 0 ) {
            selection.clear();
        } else {
            selection.setSelection(i);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        boolean changed = dirty;
        changed |= modelRef.update();
        if( selectionRef.update() ) {
            changed = true;
            showSelection();
        }
        if( scrollRef.update() ) {
            changed = true;
            offset = (int)Math.round((1 - scrollModel.getValue()) * maxOffset());
        }
        if( changed ) {
            refresh();
        }
        super.updateLogicalState(tpf);
    }

    private int maxOffset() {
        return Math.max(0, model.size() - visibleItems);
    }

    /** Scrolls so that the selected item is visible. */
    private void showSelection() {
        Integer i = selection.getSelection();
        if( i == null ) {
            return;
        }
        if( i < offset ) {
            offset = i;
        } else if( i >= offset + visibleItems ) {
            offset = i - visibleItems + 1;
        }
    }

    /** Rebuilds the visible cells. */
    protected void refresh() {
        dirty = false;
        Integer sel = selection.getSelection();
        if( sel != null && sel >= model.size() ) {
            selection.clear();
            selectionRef.update();
            sel = null;
        }
        int max = maxOffset();
        offset = Math.max(0, Math.min(max, offset));
        scrollModel.setValue(max == 0 ? 1 : 1 - (double)offset / max);
        scrollRef.update();

        cells.clearChildren();
        int end = Math.min(model.size(), offset + visibleItems);
        for( int i = offset; i < end; i++ ) {
            boolean selected = sel != null && sel == i;
            Panel view = cellRenderer.getView(model.get(i), selected, null);
            if( selected ) {
                view.setBackground(new QuadBackgroundComponent(HIGHLIGHT.clone()));
            }
            CursorEventControl.addListenersToSpatial(view, new CellListener(i));
            cells.addChild(view);
        }

        if( max > 0 && scroll.getParent() == null ) {
            addChild(scroll, BorderLayout.Position.East);
        } else if( max == 0 && scroll.getParent() != null ) {
            removeChild(scroll);
        }
    }

    private class CellListener extends DefaultCursorListener {
        private final int index;

        public CellListener( int index ) {
            this.index = index;
        }

        @Override
        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() == 0 && index < model.size() ) {
                selection.setSelection(index);
            }
        }
    }
}
