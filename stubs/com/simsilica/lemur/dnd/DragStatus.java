// Stand-in for the GUI toolkit's drag status: what the spatial under a dragged item says about a drop.
package com.simsilica.lemur.dnd;

/**
 *  The drop state of a drag in progress.
 */
public enum DragStatus {
    NoTarget, ValidTarget, InvalidTarget
}
