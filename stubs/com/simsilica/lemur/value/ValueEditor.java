// Stand-in for the GUI toolkit's value editor: the in-place editor a Spinner shows for its value.
package com.simsilica.lemur.value;

import com.simsilica.lemur.Panel;
import java.util.function.Consumer;

/**
 *  Makes a view that edits a value in place.  When editing ends the
 *  editor passes the new value to 'done', or null if it was cancelled or
 *  the input was not valid.
 */
public interface ValueEditor<T> {

    public Panel startEditing( T value, Consumer<T> done );
}
