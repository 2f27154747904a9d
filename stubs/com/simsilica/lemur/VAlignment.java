// Stand-in for the GUI toolkit's VAlignment: vertical alignment of text and icons.
package com.simsilica.lemur;

/**
 *  Vertical alignment of text and icons.
 */
public enum VAlignment {
    Top, Bottom, Center
}
