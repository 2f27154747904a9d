// Stand-in for the GUI toolkit's value renderer factories.
package com.simsilica.lemur;

import com.simsilica.lemur.value.DefaultValueRenderer;
import java.util.IllegalFormatException;

/**
 *  Factory methods for the standard ValueRenderers.
 */
public class ValueRenderers {

    /**
     *  Renders values with String.format(format, value); a value the format
     *  does not accept shows errorText.
     */
    public static <T> DefaultValueRenderer<T> formattedRenderer( String format, String errorText ) {
        return new DefaultValueRenderer<T>(value -> {
            try {
                return String.format(format, value);
            } catch( IllegalFormatException e ) {
                return errorText;
            }
        });
    }
}
