// Stand-in for the GUI toolkit's DocumentModelFilter: a DocumentModel that filters typed characters.
package com.simsilica.lemur.text;

import java.util.function.Function;

/**
 *  Each typed character goes through the input transform (null drops it); the
 *  output transform, if any, changes the text as read back.
 */
public class DocumentModelFilter extends DocumentModel {

    private final Function<Character, Character> inputTransform;
    private final Function<String, String> outputTransform;

    public DocumentModelFilter( Function<Character, Character> inputTransform,
                                Function<String, String> outputTransform ) {
        this.inputTransform = inputTransform;
        this.outputTransform = outputTransform;
    }

    @Override
    public void insert( char c ) {
        Character filtered = inputTransform == null ? Character.valueOf(c) : inputTransform.apply(c);
        if( filtered != null ) {
            super.insert(filtered);
        }
    }

    @Override
    public void setText( String s ) {
        if( inputTransform == null || s == null ) {
            super.setText(s);
            return;
        }
        super.setText("");
        insert(s);
    }

    @Override
    public String getText() {
        String raw = getRawText();
        return outputTransform == null ? raw : outputTransform.apply(raw);
    }
}
