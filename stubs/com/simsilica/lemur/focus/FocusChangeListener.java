// Stand-in for the GUI toolkit's FocusChangeListener: told when an element gains or loses the focus.
package com.simsilica.lemur.focus;

/**
 *  Notified of keyboard focus changes on an element.
 */
public interface FocusChangeListener {

    void focusGained( FocusChangeEvent event );

    void focusLost( FocusChangeEvent event );
}
