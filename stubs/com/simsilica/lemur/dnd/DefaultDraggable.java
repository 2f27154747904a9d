// Stand-in for the GUI toolkit's default draggable: moves a spatial along with the cursor.
package com.simsilica.lemur.dnd;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Spatial;

/**
 *  Keeps a spatial under the cursor: it moves by as much as the cursor moved
 *  since 'start', at its own depth in front of the viewport's camera (or in
 *  screen pixels for a GUI-bucket scene).
 */
public class DefaultDraggable implements Draggable {

    private final ViewPort viewPort;
    private final Spatial spatial;
    private final Vector2f start;
    private final Vector3f startWorld;
    private final Vector3f startScreen;
    private DragStatus status = DragStatus.NoTarget;

    public DefaultDraggable( ViewPort viewPort, Spatial spatial, Vector2f start ) {
        this.viewPort = viewPort;
        this.spatial = spatial;
        this.start = start.clone();
        this.startWorld = spatial.getWorldTranslation().clone();
        this.startScreen = isGui() ? startWorld.clone()
                                   : viewPort.getCamera().getScreenCoordinates(startWorld);
    }

    private boolean isGui() {
        Spatial root = spatial;
        while( root.getParent() != null ) {
            root = root.getParent();
        }
        return viewPort == null || root.getQueueBucket() == Bucket.Gui;
    }

    @Override
    public void setLocation( float x, float y ) {
        float dx = x - start.x;
        float dy = y - start.y;
        Vector3f world;
        if( isGui() ) {
            world = startWorld.add(dx, dy, 0);
        } else {
            Camera cam = viewPort.getCamera();
            world = cam.getWorldCoordinates(new Vector2f(startScreen.x + dx, startScreen.y + dy), startScreen.z);
        }
        if( spatial.getParent() != null ) {
            world = spatial.getParent().worldToLocal(world, null);
        }
        spatial.setLocalTranslation(world);
    }

    @Override
    public void updateDragStatus( DragStatus status ) {
        this.status = status;
    }

    @Override
    public void release() {
    }
}
