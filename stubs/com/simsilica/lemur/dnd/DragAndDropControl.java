// Stand-in for the GUI toolkit's drag-and-drop control: makes its spatial a drag source and a drop target.
package com.simsilica.lemur.dnd;

import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 *  A press (left or right button) on the spatial followed by a move of more
 *  than 3 pixels asks the listener for a Draggable.  While dragging, the
 *  spatial of any DragAndDropControl under the cursor is the target: it gets
 *  enter, over and exit; on release it gets onDrop if the status is
 *  ValidTarget (and becomes the session's drop target if it stays so), then
 *  the source gets onDragDone.
 */
public class DragAndDropControl extends AbstractControl {

    private static final List<DragAndDropControl> active = new ArrayList<>();

    private final DragAndDropListener listener;
    private final CursorHandler handler = new CursorHandler();

    public DragAndDropControl( DragAndDropListener listener ) {
        this.listener = listener;
    }

    @Override
    public void setSpatial( Spatial s ) {
        Spatial old = getSpatial();
        if( old != null ) {
            CursorEventControl.removeListenersFromSpatial(old, handler);
            synchronized( active ) {
                active.remove(this);
            }
        }
        super.setSpatial(s);
        if( s != null ) {
            CursorEventControl.addListenersToSpatial(s, handler);
            synchronized( active ) {
                active.add(this);
            }
        }
    }

    private static boolean isGui( Spatial s ) {
        while( s.getParent() != null ) {
            s = s.getParent();
        }
        return s.getQueueBucket() == Bucket.Gui;
    }

    /** The closest hit of the screen point on this control's spatial, or null. */
    protected CollisionResult pick( ViewPort vp, float x, float y ) {
        Spatial s = getSpatial();
        if( s == null || s.getParent() == null ) {
            return null;
        }
        Ray ray;
        if( vp == null || isGui(s) ) {
            ray = new Ray(new Vector3f(x, y, 10000), new Vector3f(0, 0, -1));
        } else {
            Camera cam = vp.getCamera();
            Vector3f near = cam.getWorldCoordinates(new Vector2f(x, y), 0);
            Vector3f far = cam.getWorldCoordinates(new Vector2f(x, y), 1);
            ray = new Ray(near, far.subtractLocal(near).normalizeLocal());
        }
        CollisionResults results = new CollisionResults();
        s.collideWith(ray, results);
        return results.size() == 0 ? null : results.getClosestCollision();
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    private class CursorHandler implements CursorListener {
        private int button = -1;
        private float xStart, yStart;
        private CollisionResult startHit;
        private boolean ignored;
        private DragSession session;
        private ViewPort viewPort;
        private DragAndDropControl target;
        private CollisionResult targetHit;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial t, Spatial capture ) {
            if( event.isPressed() ) {
                if( button >= 0 || (event.getButtonIndex() != 0 && event.getButtonIndex() != 1) ) {
                    return;
                }
                button = event.getButtonIndex();
                xStart = event.getX();
                yStart = event.getY();
                startHit = event.getCollision();
                viewPort = event.getViewPort();
                ignored = false;
                event.setConsumed();
            } else if( event.getButtonIndex() == button ) {
                button = -1;
                if( session != null ) {
                    finish(event.getX(), event.getY());
                    event.setConsumed();
                }
            }
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial t, Spatial capture ) {
            if( button < 0 || ignored ) {
                return;
            }
            float x = event.getX();
            float y = event.getY();
            if( session == null ) {
                if( Math.abs(x - xStart) <= 3 && Math.abs(y - yStart) <= 3 ) {
                    return;
                }
                DragSession s = new DragSession();
                CollisionResult hit = startHit != null ? startHit : pick(viewPort, xStart, yStart);
                Draggable d = listener.onDragDetected(new DragEvent(s, viewPort, new Vector2f(xStart, yStart), hit));
                if( d == null ) {
                    ignored = true;
                    return;
                }
                s.setDraggable(d);
                session = s;
            }
            event.setConsumed();
            session.getDraggable().setLocation(x, y);
            track(x, y);
        }

        /** Finds the target under the cursor and sends it enter/exit/over. */
        private void track( float x, float y ) {
            DragAndDropControl found = null;
            CollisionResult foundHit = null;
            List<DragAndDropControl> list;
            synchronized( active ) {
                list = new ArrayList<>(active);
            }
            for( DragAndDropControl c : list ) {
                CollisionResult hit = c.pick(viewPort, x, y);
                if( hit != null && (foundHit == null || hit.getDistance() < foundHit.getDistance()) ) {
                    found = c;
                    foundHit = hit;
                }
            }
            Vector2f loc = new Vector2f(x, y);
            if( found != target && target != null ) {
                target.listener.onDragExit(new DragEvent(session, viewPort, loc, null));
            }
            if( found != target && found != null ) {
                found.listener.onDragEnter(new DragEvent(session, viewPort, loc, foundHit));
            }
            target = found;
            targetHit = foundHit;
            if( target == null ) {
                session.setDragStatus(DragStatus.NoTarget);
            } else {
                target.listener.onDragOver(new DragEvent(session, viewPort, loc, targetHit));
            }
        }

        private void finish( float x, float y ) {
            DragSession s = session;
            session = null;
            Vector2f loc = new Vector2f(x, y);
            if( target != null ) {
                if( s.getDragStatus() == DragStatus.ValidTarget ) {
                    target.listener.onDrop(new DragEvent(s, viewPort, loc, targetHit));
                    if( s.getDragStatus() == DragStatus.ValidTarget ) {
                        s.setDropTarget(target.getSpatial());
                    }
                }
                target.listener.onDragExit(new DragEvent(s, viewPort, loc, null));
            }
            target = null;
            targetHit = null;
            listener.onDragDone(new DragEvent(s, viewPort, loc, pick(viewPort, x, y)));
            s.getDraggable().release();
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial t, Spatial capture ) {
        }

        @Override
        public void cursorExited( CursorMotionEvent event, Spatial t, Spatial capture ) {
        }
    }
}
