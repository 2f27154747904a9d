// Stand-in for the GUI toolkit's DocumentModel: the editable text and caret behind a text field.
package com.simsilica.lemur.text;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  A single text with a caret position; each edit bumps the version.
 */
public class DocumentModel implements VersionedObject<DocumentModel> {

    private final StringBuilder text = new StringBuilder();
    private int caret;
    private long version;

    public DocumentModel() {
    }

    public DocumentModel( String text ) {
        setText(text);
    }

    public void setText( String s ) {
        text.setLength(0);
        if( s != null ) {
            text.append(s);
        }
        caret = text.length();
        version++;
    }

    /** The text as shown (subclasses may transform it). */
    public String getText() {
        return text.toString();
    }

    protected String getRawText() {
        return text.toString();
    }

    public int getCarat() {
        return caret;
    }

    public void setCarat( int pos ) {
        caret = Math.max(0, Math.min(pos, text.length()));
        version++;
    }

    /**
     * A newline is stored like any other character here, whereas Lemur's model keeps separate
     * lines and a caret line.
     */
    public void insert( char c ) {
        text.insert(caret++, c);
        version++;
    }

    public void insert( String s ) {
        for( int i = 0; i < s.length(); i++ ) {
            insert(s.charAt(i));
        }
    }

    /** Deletes the character before the caret. */
    public void backspace() {
        if( caret > 0 ) {
            text.deleteCharAt(--caret);
            version++;
        }
    }

    /** Deletes the character at the caret. */
    public void delete() {
        if( caret < text.length() ) {
            text.deleteCharAt(caret);
            version++;
        }
    }

    public void left() {
        setCarat(caret - 1);
    }

    public void right() {
        setCarat(caret + 1);
    }

    public void home() {
        setCarat(0);
    }

    public void end() {
        setCarat(text.length());
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public DocumentModel getObject() {
        return this;
    }

    @Override
    public VersionedReference<DocumentModel> createReference() {
        return new VersionedReference<>(this);
    }
}
