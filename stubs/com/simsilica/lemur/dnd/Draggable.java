// Stand-in for the GUI toolkit's draggable: the thing that follows the cursor during a drag.
package com.simsilica.lemur.dnd;

/**
 *  Follows the cursor while a drag is in progress and shows the drop status.
 */
public interface Draggable {

    /**
     *  Moves the dragged thing to the given screen location.
     */
    public void setLocation( float x, float y );

    /**
     *  Called whenever the status of the session changes.
     */
    public void updateDragStatus( DragStatus status );

    /**
     *  Called once when the drag is over.
     */
    public void release();
}
