// Stand-in for the GUI toolkit's PasswordField: a TextField that shows '*' for each character.
package com.simsilica.lemur;

import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;

/**
 *  Edits like a TextField but draws the text masked.
 */
public class PasswordField extends TextField {

    public PasswordField( String s ) {
        super(new DocumentModel(s), true, new ElementId(ELEMENT_ID), null);
    }

    @Override
    protected String displayText( String s ) {
        return "*".repeat(s.length());
    }
}
