// Stand-in for the GUI toolkit's GuiControl: holds an element's component stack, size, layout and focus.
package com.simsilica.lemur.core;

import java.util.*;

import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;

/**
 *  The control on every GUI element.  Components are kept in named slots from
 *  outermost to innermost; a changed component invalidates the element, which
 *  is laid out again on the next update (a root element takes its preferred size,
 *  a child is sized by its parent's layout).
 */
public class GuiControl extends AbstractControl {

    private final List<String> order = new ArrayList<>();
    private final Map<String, GuiComponent> components = new HashMap<>();
    private final List<GuiControlListener> listeners = new ArrayList<>();
    private final List<FocusChangeListener> focusListeners = new ArrayList<>();
    private Vector3f preferredSizeOverride;
    private Vector3f cachedPreferred;
    private final Vector3f size = new Vector3f();
    private boolean invalid = true;
    private boolean focused;
    private int extra;

    public GuiControl( String... layerOrder ) {
        order.addAll(Arrays.asList(layerOrder));
    }

    public Node getNode() {
        return (Node)getSpatial();
    }

    @Override
    public void setSpatial( Spatial s ) {
        Spatial old = getSpatial();
        if( old != null && s == null ) {
            for( GuiComponent c : getComponents() ) {
                c.detach(this);
            }
        }
        super.setSpatial(s);
        if( s != null ) {
            for( GuiComponent c : getComponents() ) {
                c.attach(this);
            }
        }
    }

    /** Puts the component in the named slot (null clears it). */
    public void setComponent( String key, GuiComponent c ) {
        if( !order.contains(key) ) {
            order.add(key);
        }
        GuiComponent old = components.remove(key);
        if( old == c ) {
            if( c != null ) {
                components.put(key, c);
            }
            return;
        }
        if( old != null && getSpatial() != null ) {
            old.detach(this);
        }
        if( c != null ) {
            components.put(key, c);
            if( getSpatial() != null ) {
                c.attach(this);
            }
        }
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T extends GuiComponent> T getComponent( String key ) {
        return (T)components.get(key);
    }

    /** Adds a component as the innermost layer. */
    public void addComponent( GuiComponent c ) {
        setComponent("extra" + (extra++), c);
    }

    /** The components from outermost to innermost. */
    public List<GuiComponent> getComponents() {
        List<GuiComponent> result = new ArrayList<>();
        for( String key : order ) {
            GuiComponent c = components.get(key);
            if( c != null ) {
                result.add(c);
            }
        }
        return result;
    }

    public GuiLayout getLayout() {
        return getComponent("layout");
    }

    public void setLayout( GuiLayout layout ) {
        setComponent("layout", layout);
    }

    public void setPreferredSize( Vector3f size ) {
        this.preferredSizeOverride = size == null ? null : size.clone();
        invalidate();
    }

    /** The size set by setPreferredSize() or else the one the components ask for. */
    public Vector3f getPreferredSize() {
        if( preferredSizeOverride != null ) {
            return preferredSizeOverride;
        }
        if( cachedPreferred == null ) {
            Vector3f result = new Vector3f();
            List<GuiComponent> list = getComponents();
            for( int i = list.size() - 1; i >= 0; i-- ) {
                list.get(i).calculatePreferredSize(result);
            }
            cachedPreferred = result;
        }
        return cachedPreferred;
    }

    public Vector3f getSize() {
        return size;
    }

    /** Lays the components out within the given size. */
    public void setSize( Vector3f newSize ) {
        size.set(newSize);
        invalid = false;
        Vector3f pos = new Vector3f();
        Vector3f remain = size.clone();
        for( GuiComponent c : getComponents() ) {
            c.reshape(pos, remain);
        }
        for( GuiControlListener l : new ArrayList<>(listeners) ) {
            l.reshape(this, new Vector3f(), size.clone());
        }
    }

    /** Marks this element (and the elements laying it out) for a new layout. */
    public void invalidate() {
        cachedPreferred = null;
        invalid = true;
        GuiControl parent = getParentControl();
        if( parent != null ) {
            parent.invalidate();
        }
    }

    private GuiControl getParentControl() {
        Spatial s = getSpatial();
        if( s == null || s.getParent() == null ) {
            return null;
        }
        return s.getParent().getControl(GuiControl.class);
    }

    private boolean isLaidOutByParent() {
        GuiControl parent = getParentControl();
        return parent != null && parent.getLayout() != null
                && parent.getLayout().getChildren().contains(getSpatial());
    }

    /** Lays out again now if something changed. */
    public void revalidate() {
        if( invalid ) {
            setSize(getPreferredSize());
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
        if( invalid && !isLaidOutByParent() ) {
            revalidate();
        }
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    public void addListener( GuiControlListener l ) {
        listeners.add(l);
    }

    public void addFocusChangeListener( FocusChangeListener l ) {
        focusListeners.add(l);
    }

    public boolean isFocused() {
        return focused;
    }

    /** Called by the focus manager when this element gets the keyboard focus. */
    public void focusGained() {
        if( focused ) {
            return;
        }
        focused = true;
        FocusChangeEvent event = new FocusChangeEvent(getSpatial());
        for( FocusChangeListener l : new ArrayList<>(focusListeners) ) {
            l.focusGained(event);
        }
        for( GuiControlListener l : new ArrayList<>(listeners) ) {
            l.focusGained(this);
        }
    }

    /** Called by the focus manager when this element loses the keyboard focus. */
    public void focusLost() {
        if( !focused ) {
            return;
        }
        focused = false;
        FocusChangeEvent event = new FocusChangeEvent(getSpatial());
        for( FocusChangeListener l : new ArrayList<>(focusListeners) ) {
            l.focusLost(event);
        }
        for( GuiControlListener l : new ArrayList<>(listeners) ) {
            l.focusLost(this);
        }
    }
}
