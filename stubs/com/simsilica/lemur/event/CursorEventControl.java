// Stand-in for the GUI toolkit's CursorEventControl: marks a spatial as pickable and holds its cursor listeners.
package com.simsilica.lemur.event;

import java.util.*;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

/**
 *  The cursor picking (MouseAppState) looks only at spatials carrying this
 *  control, in whatever viewport their scene is drawn, and hands the events to
 *  its listeners.
 */
public class CursorEventControl extends AbstractControl {

    /**
     * The set of controls attached to a spatial is kept only by this stub, and its picking tries
     * each of those spatials in any enabled viewport; the library's MouseAppState instead picks
     * within the collision roots registered with it.
     */
    private static final Set<CursorEventControl> active = Collections.newSetFromMap(new WeakHashMap<>());

    private final List<CursorListener> listeners = new ArrayList<>();

    public CursorEventControl( CursorListener... listeners ) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public static void addListenersToSpatial( Spatial s, CursorListener... listeners ) {
        CursorEventControl c = s.getControl(CursorEventControl.class);
        if( c == null ) {
            s.addControl(new CursorEventControl(listeners));
        } else {
            c.listeners.addAll(Arrays.asList(listeners));
        }
    }

    public static void removeListenersFromSpatial( Spatial s, CursorListener... listeners ) {
        CursorEventControl c = s.getControl(CursorEventControl.class);
        if( c != null ) {
            c.listeners.removeAll(Arrays.asList(listeners));
        }
    }

    /** The spatials that currently carry a control. */
    static List<Spatial> getActiveSpatials() {
        List<Spatial> result = new ArrayList<>();
        synchronized( active ) {
            for( CursorEventControl c : active ) {
                if( c.getSpatial() != null ) {
                    result.add(c.getSpatial());
                }
            }
        }
        return result;
    }

    @Override
    public void setSpatial( Spatial s ) {
        super.setSpatial(s);
        synchronized( active ) {
            if( s == null ) {
                active.remove(this);
            } else {
                active.add(this);
            }
        }
    }

    public List<CursorListener> getListeners() {
        return listeners;
    }

    void buttonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : new ArrayList<>(listeners) ) {
            l.cursorButtonEvent(event, target, capture);
        }
    }

    void entered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : new ArrayList<>(listeners) ) {
            l.cursorEntered(event, target, capture);
        }
    }

    void exited( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : new ArrayList<>(listeners) ) {
            l.cursorExited(event, target, capture);
        }
    }

    void moved( CursorMotionEvent event, Spatial target, Spatial capture ) {
        for( CursorListener l : new ArrayList<>(listeners) ) {
            l.cursorMoved(event, target, capture);
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
