// Stand-in for the GUI toolkit's FillMode: how a layout hands out extra or missing space along an axis.
package com.simsilica.lemur;

/**
 *  How a layout hands out extra or missing space along an axis.
 */
public enum FillMode {
    None, First, Last, Even, ForcedEven
}
