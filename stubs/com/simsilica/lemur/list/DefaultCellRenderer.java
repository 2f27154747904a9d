// Stand-in for the GUI toolkit's default list cell renderer: shows an item as a Button.
package com.simsilica.lemur.list;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.value.DefaultValueRenderer;

/**
 *  Renders each list item as a Button whose text is the item's toString().
 */
public class DefaultCellRenderer<T> extends DefaultValueRenderer<T> {

    @Override
    protected Panel createView( String text ) {
        return getElementId() == null ? new Button(text, getStyle())
                                      : new Button(text, getElementId(), getStyle());
    }

    @Override
    public Panel getView( T value, boolean selected, Panel existing ) {
        return super.getView(value, selected, existing instanceof Button ? existing : null);
    }
}
