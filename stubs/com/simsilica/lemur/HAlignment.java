// Stand-in for the GUI toolkit's HAlignment: horizontal alignment of text and icons.
package com.simsilica.lemur;

/**
 *  Horizontal alignment of text and icons.
 */
public enum HAlignment {
    Left, Right, Center
}
