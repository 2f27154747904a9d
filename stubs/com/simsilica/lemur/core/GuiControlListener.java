// Stand-in for the GUI toolkit's GuiControlListener: told when an element is resized or gains/loses focus.
package com.simsilica.lemur.core;

import com.jme3.math.Vector3f;

/**
 *  Notified of an element's reshape and focus changes.
 */
public interface GuiControlListener {

    void reshape( GuiControl source, Vector3f pos, Vector3f size );

    void focusGained( GuiControl source );

    void focusLost( GuiControl source );
}
