// Stand-in for the GUI toolkit's value renderer: makes the panel that shows one value.
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;

/**
 *  Creates or updates the view of a value, e.g. a list cell or a spinner's
 *  display.
 */
public interface ValueRenderer<T> {

    /**
     *  Returns a view of the value.  'existing' is a view this renderer made
     *  before and may be reused, or null.
     */
    public Panel getView( T value, boolean selected, Panel existing );

    /**
     *  Sets the element id and style of the views made from now on.
     */
    public default void configureStyle( ElementId elementId, String style ) {
    }
}
