// Stand-in for the GUI toolkit's drag session: the state shared by the source and targets of one drag.
package com.simsilica.lemur.dnd;

import com.jme3.scene.Spatial;
import java.util.HashMap;
import java.util.Map;

/**
 *  One drag from detection to done: its attributes, draggable, status and,
 *  once a drop was accepted, the spatial it was dropped on.
 */
public class DragSession {

    private final Map<String, Object> attributes = new HashMap<>();
    private Draggable draggable;
    private DragStatus status = DragStatus.NoTarget;
    private Spatial dropTarget;

    public void set( String name, Object value ) {
        attributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get( String name, T defaultValue ) {
        Object result = attributes.get(name);
        return result == null ? defaultValue : (T)result;
    }

    public Draggable getDraggable() {
        return draggable;
    }

    protected void setDraggable( Draggable draggable ) {
        this.draggable = draggable;
    }

    /**
     *  Changes the status and tells the draggable when it differs.
     */
    public void setDragStatus( DragStatus status ) {
        if( this.status == status ) {
            return;
        }
        this.status = status;
        if( draggable != null ) {
            draggable.updateDragStatus(status);
        }
    }

    public DragStatus getDragStatus() {
        return status;
    }

    /**
     *  The spatial of the control that accepted the drop, null otherwise.
     */
    public Spatial getDropTarget() {
        return dropTarget;
    }

    protected void setDropTarget( Spatial dropTarget ) {
        this.dropTarget = dropTarget;
    }

    @Override
    public String toString() {
        return "DragSession[status=" + status + ", dropTarget=" + dropTarget + ", attributes=" + attributes + "]";
    }
}
