// Stand-in for the GUI toolkit's Axis: an axis of a layout or slider.
package com.simsilica.lemur;

/**
 *  An axis of a layout or slider.
 */
public enum Axis {
    X, Y, Z
}
