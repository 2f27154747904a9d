// Stand-in for the GUI toolkit's drag-and-drop listener: callbacks of a drag source and drop target.
package com.simsilica.lemur.dnd;

/**
 *  Receives the drag and drop events of the spatial that carries a
 *  DragAndDropControl, as a drag source (detected, done) and as a drop
 *  target (enter, over, exit, drop).
 */
public interface DragAndDropListener {

    /**
     *  Returns the Draggable to drag, or null if nothing should be dragged.
     */
    public Draggable onDragDetected( DragEvent event );

    public void onDragEnter( DragEvent event );

    public void onDragExit( DragEvent event );

    /**
     *  Called as the cursor moves over the target; sets the session's status.
     */
    public void onDragOver( DragEvent event );

    /**
     *  Called only when the status was ValidTarget at release.
     */
    public void onDrop( DragEvent event );

    /**
     *  Called on the source when the drag is over, dropped or not.
     */
    public void onDragDone( DragEvent event );
}
