// Stand-in for the GUI toolkit's cursor picking state: ray-picks spatials with a CursorEventControl and delivers events.
package com.simsilica.lemur.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.core.GuiControl;

/**
 *  Each frame (while enabled and the cursor is visible) finds the spatial with a
 *  CursorEventControl under the cursor: GUI scenes (drawn in the Gui bucket,
 *  screen-pixel rays) before 3D scenes, later viewports before earlier ones.
 *  Enter/exit/move go to it; a button press goes to it and its ancestors with
 *  controls until consumed, and the one pressed captures the cursor until release.
 *  A consumed button event is also consumed for the rest of jME's input.
 */
public class MouseAppState extends BaseAppState {

    private final Application app;
    private Spatial hover;
    private Spatial capture;
    private Vector2f lastCursor = new Vector2f(-1, -1);

    public MouseAppState( Application app ) {
        this.app = app;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     * No raw input listener is registered here when enabled, unlike the library's MouseAppState,
     * which registers its own listener for mouse events.
     */
    @Override
    protected void onEnable() {
        // Button events come through the GUI's KeyFocusDispatcher, in order with the keys
    }

    @Override
    protected void onDisable() {
        if( hover != null ) {
            deliverExit(hover, new CursorMotionEvent(null, null, lastCursor.x, lastCursor.y, null));
            hover = null;
        }
        capture = null;
    }

    private boolean isActive() {
        return isEnabled() && app.getInputManager().isCursorVisible();
    }

    /** The result of one pick: the spatial with the control, its hit and viewport. */
    private static final class Pick {
        Spatial target;
        CollisionResult hit;
        ViewPort view;
    }

    private Pick pick( float x, float y ) {
        Pick result = new Pick();
        List<Spatial> candidates = CursorEventControl.getActiveSpatials();
        if( candidates.isEmpty() ) {
            return result;
        }
        RenderManager rm = app.getRenderManager();
        // Viewports drawn later are on top
        List<ViewPort> ordered = new ArrayList<>();
        for( List<ViewPort> group : List.of(rm.getPostViews(), rm.getMainViews(), rm.getPreViews()) ) {
            List<ViewPort> g = new ArrayList<>(group);
            Collections.reverse(g);
            ordered.addAll(g);
        }
        for( ViewPort vp : ordered ) {
            if( !vp.isEnabled() || !inView(vp.getCamera(), x, y) ) {
                continue;
            }
            for( Spatial scene : vp.getScenes() ) {
                CollisionResults results = new CollisionResults();
                boolean gui = scene.getQueueBucket() == Bucket.Gui;
                Ray ray;
                if( gui ) {
                    ray = new Ray(new Vector3f(x, y, 10000), new Vector3f(0, 0, -1));
                } else {
                    Camera cam = vp.getCamera();
                    Vector3f near = cam.getWorldCoordinates(new Vector2f(x, y), 0);
                    Vector3f far = cam.getWorldCoordinates(new Vector2f(x, y), 1);
                    ray = new Ray(near, far.subtractLocal(near).normalizeLocal());
                }
                Pick best = null;
                float bestDist = Float.MAX_VALUE;
                int bestDepth = -1;
                for( Spatial s : candidates ) {
                    if( rootOf(s) != scene || !isVisible(s) ) {
                        continue;
                    }
                    results.clear();
                    s.collideWith(ray, results);
                    for( int i = 0; i < results.size(); i++ ) {
                        CollisionResult cr = results.getCollision(i);
                        Spatial t = findControlled(cr.getGeometry());
                        if( t != null && isBetter(cr.getDistance(), depth(t), bestDist, bestDepth) ) {
                            best = pick(t, cr, vp);
                            bestDist = cr.getDistance();
                            bestDepth = depth(t);
                        }
                    }
                    // GUI elements are also hit anywhere within their rectangle, background or not
                    GuiControl gc = gui ? s.getControl(GuiControl.class) : null;
                    if( gc != null ) {
                        Vector3f wp = s.getWorldTranslation();
                        Vector3f ws = s.getWorldScale();
                        Vector3f size = gc.getSize();
                        if( x >= wp.x && x <= wp.x + size.x * ws.x && y <= wp.y && y >= wp.y - size.y * ws.y ) {
                            float dist = 10000 - wp.z;
                            if( isBetter(dist, depth(s), bestDist, bestDepth) ) {
                                CollisionResult cr = new CollisionResult(new Vector3f(x, y, wp.z), dist);
                                cr.setContactNormal(new Vector3f(0, 0, 1));
                                best = pick(s, cr, vp);
                                bestDist = dist;
                                bestDepth = depth(s);
                            }
                        }
                    }
                }
                if( best != null ) {
                    return best;
                }
            }
        }
        return result;
    }

    private static boolean isBetter( float dist, int depth, float bestDist, int bestDepth ) {
        if( Math.abs(dist - bestDist) < 0.0001f ) {
            return depth > bestDepth;
        }
        return dist < bestDist;
    }

    private static Pick pick( Spatial target, CollisionResult hit, ViewPort vp ) {
        Pick p = new Pick();
        p.target = target;
        p.hit = hit;
        p.view = vp;
        return p;
    }

    private static int depth( Spatial s ) {
        int d = 0;
        for( ; s.getParent() != null; s = s.getParent() ) {
            d++;
        }
        return d;
    }

    private static boolean inView( Camera cam, float x, float y ) {
        float fx = x / cam.getWidth();
        float fy = y / cam.getHeight();
        return fx >= cam.getViewPortLeft() && fx <= cam.getViewPortRight()
            && fy >= cam.getViewPortBottom() && fy <= cam.getViewPortTop();
    }

    private static Spatial rootOf( Spatial s ) {
        while( s.getParent() != null ) {
            s = s.getParent();
        }
        return s;
    }

    private static boolean isVisible( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            if( s.getCullHint() == Spatial.CullHint.Always ) {
                return false;
            }
        }
        return true;
    }

    private static Spatial findControlled( Spatial s ) {
        for( ; s != null; s = s.getParent() ) {
            if( s.getControl(CursorEventControl.class) != null ) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void update( float tpf ) {
        if( !isActive() ) {
            return;
        }
        Vector2f cursor = app.getInputManager().getCursorPosition();
        boolean moved = !cursor.equals(lastCursor);
        lastCursor = cursor.clone();
        Pick p = pick(cursor.x, cursor.y);
        if( p.target != hover ) {
            if( hover != null ) {
                deliverExit(hover, new CursorMotionEvent(p.view, p.target, cursor.x, cursor.y, null));
            }
            hover = p.target;
            if( hover != null ) {
                CursorMotionEvent e = new CursorMotionEvent(p.view, hover, cursor.x, cursor.y, p.hit);
                hover.getControl(CursorEventControl.class).entered(e, hover, capture);
            }
        }
        if( moved ) {
            CursorMotionEvent e = new CursorMotionEvent(p.view, p.target, cursor.x, cursor.y, p.hit);
            if( p.target != null ) {
                deliverMotion(p.target, e);
            }
            if( capture != null && capture != p.target && !e.isConsumed() ) {
                for( Spatial s = capture; s != null && !e.isConsumed(); s = s.getParent() ) {
                    CursorEventControl c = s.getControl(CursorEventControl.class);
                    if( c != null ) {
                        c.moved(e, p.target, capture);
                    }
                }
            }
        }
    }

    private void deliverExit( Spatial s, CursorMotionEvent e ) {
        CursorEventControl c = s.getControl(CursorEventControl.class);
        if( c != null ) {
            c.exited(e, e.getTarget(), capture);
        }
    }

    private void deliverMotion( Spatial target, CursorMotionEvent e ) {
        for( Spatial s = target; s != null && !e.isConsumed(); s = s.getParent() ) {
            CursorEventControl c = s.getControl(CursorEventControl.class);
            if( c != null ) {
                c.moved(e, target, capture);
            }
        }
    }

    public void onMouseButtonEvent( MouseButtonEvent evt ) {
        if( !isActive() ) {
            return;
        }
        Pick p = pick(evt.getX(), evt.getY());
        CursorButtonEvent e = new CursorButtonEvent(evt.getButtonIndex(), evt.isPressed(), p.view,
                                                    p.target, evt.getX(), evt.getY(), p.hit);
        if( evt.isPressed() ) {
            capture = p.target;
            for( Spatial s = p.target; s != null && !e.isConsumed(); s = s.getParent() ) {
                CursorEventControl c = s.getControl(CursorEventControl.class);
                if( c != null ) {
                    c.buttonEvent(e, p.target, capture);
                }
            }
        } else {
            Spatial cap = capture;
            capture = null;
            Spatial start = cap != null ? cap : p.target;
            for( Spatial s = start; s != null && !e.isConsumed(); s = s.getParent() ) {
                CursorEventControl c = s.getControl(CursorEventControl.class);
                if( c != null ) {
                    c.buttonEvent(e, p.target, cap);
                }
            }
        }
        if( e.isConsumed() ) {
            evt.setConsumed();
        }
    }
}
