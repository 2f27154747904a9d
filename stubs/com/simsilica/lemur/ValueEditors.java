// Stand-in for the GUI toolkit's value editor factories: text fields that parse what is typed.
package com.simsilica.lemur;

import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;
import com.simsilica.lemur.value.ValueEditor;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 *  Factory methods for the standard ValueEditors.
 */
public class ValueEditors {

    /**
     *  Edits a double in a text field that starts with the value formatted
     *  by 'format'.  Enter or losing the focus commits the typed number,
     *  Escape cancels; text that is not a number cancels too.
     */
    public static ValueEditor<Double> doubleEditor( String format ) {
        return new TextEditor<>(value -> String.format(format, value), text -> Double.valueOf(text.trim()));
    }

    private static class TextEditor<T> implements ValueEditor<T> {
        private final Function<T, String> toText;
        private final Function<String, T> parse;

        public TextEditor( Function<T, String> toText, Function<String, T> parse ) {
            this.toText = toText;
            this.parse = parse;
        }

        @Override
        public Panel startEditing( T value, Consumer<T> done ) {
            return new EditField(toText.apply(value), done);
        }

        private class EditField extends TextField implements FocusChangeListener {
            private Consumer<T> done;

            public EditField( String text, Consumer<T> done ) {
                super(text);
                this.done = done;
                getControl(GuiControl.class).addFocusChangeListener(this);
            }

            private void finish( boolean commit ) {
                if( done == null ) {
                    return;
                }
                Consumer<T> d = done;
                done = null;
                T result = null;
                if( commit ) {
                    try {
                        result = parse.apply(getText());
                    } catch( RuntimeException e ) {
                        result = null;
                    }
                }
                d.accept(result);
            }

            @Override
            public boolean keyTyped( KeyInputEvent evt ) {
                int code = evt.getKeyCode();
                if( code == KeyInput.KEY_RETURN || code == KeyInput.KEY_NUMPADENTER ) {
                    if( evt.isPressed() ) {
                        finish(true);
                    }
                    return true;
                }
                if( code == KeyInput.KEY_ESCAPE ) {
                    if( evt.isPressed() ) {
                        finish(false);
                    }
                    return true;
                }
                return super.keyTyped(evt);
            }

            @Override
            public void focusGained( FocusChangeEvent event ) {
            }

            @Override
            public void focusLost( FocusChangeEvent event ) {
                finish(true);
            }
        }
    }
}
