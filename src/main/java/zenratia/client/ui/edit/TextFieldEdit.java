/*
 * Records a text field change as an undoable edit holding both texts, so doing and undoing just
 * set one or the other. The caller supplies the old text; it is not read from the field.
 */
package zenratia.client.ui.edit;

import com.simsilica.lemur.TextField;

/**
 *  A change of a text field's text; undo puts back the old text.
 */
public class TextFieldEdit implements Edit {

    private final String name;
    private final TextField field;
    private final String newValue;
    private final String oldValue;

    public TextFieldEdit( String name, TextField field, String newValue, String oldValue ) {
        this.name = name;
        this.field = field;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    @Override
    public String toDisplay() {
        // Reads, for example, "name:old -> new" in the history display.
        return name + ":" + oldValue + " -> " + newValue;
    }

    @Override
    public void doEdit() {
        field.setText(newValue);
    }

    @Override
    public void undoEdit() {
        field.setText(oldValue);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
