// Stand-in for the GUI toolkit's default value renderer: shows a value as the text of a Label.
package com.simsilica.lemur.value;

import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.style.ElementId;
import java.util.function.Function;

/**
 *  Renders a value as a Label whose text is valueToString(value): the
 *  string transform if one is set, toString() otherwise.
 */
public class DefaultValueRenderer<T> implements ValueRenderer<T> {

    private Function<T, String> transform;
    private ElementId elementId;
    private String style;

    public DefaultValueRenderer() {
    }

    public DefaultValueRenderer( Function<T, String> transform ) {
        this.transform = transform;
    }

    public void setStringTransform( Function<T, String> transform ) {
        this.transform = transform;
    }

    @Override
    public void configureStyle( ElementId elementId, String style ) {
        this.elementId = elementId;
        this.style = style;
    }

    public ElementId getElementId() {
        return elementId;
    }

    public String getStyle() {
        return style;
    }

    protected String valueToString( T value ) {
        if( transform != null ) {
            return transform.apply(value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     *  Makes a new view showing the text.
     */
    protected Panel createView( String text ) {
        return elementId == null ? new Label(text, style) : new Label(text, elementId, style);
    }

    @Override
    public Panel getView( T value, boolean selected, Panel existing ) {
        String text = valueToString(value);
        if( existing instanceof Label ) {
            ((Label)existing).setText(text);
            return existing;
        }
        return createView(text);
    }
}
