// Stand-in part of the GUI toolkit's layouts: shared child bookkeeping for SpringGridLayout and BorderLayout.
package com.simsilica.lemur.component;

import java.util.*;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiLayout;

/**
 *  Attaches the children to the container node and sizes them.  A child that was
 *  removed from the container elsewhere (removeFromParent) is dropped at the next layout.
 */
public abstract class AbstractLayout extends AbstractGuiComponent implements GuiLayout {

    /** Child nodes with their constraint. */
    protected final Map<Node, Object> children = new LinkedHashMap<>();

    protected abstract Object toConstraint( Object... constraints );

    @Override
    public <T extends Node> T addChild( T n, Object... constraints ) {
        Object key = toConstraint(constraints);
        // Whatever already sits in that cell is replaced
        for( Map.Entry<Node, Object> e : new ArrayList<>(children.entrySet()) ) {
            if( e.getValue().equals(key) && e.getKey() != n ) {
                removeChild(e.getKey());
            }
        }
        children.remove(n);
        children.put(n, key);
        if( getNode() != null ) {
            getNode().attachChild(n);
        }
        invalidate();
        return n;
    }

    @Override
    public void removeChild( Node n ) {
        if( children.remove(n) != null ) {
            if( n.getParent() == getNode() ) {
                n.removeFromParent();
            }
            invalidate();
        }
    }

    @Override
    public Collection<Node> getChildren() {
        return Collections.unmodifiableCollection(children.keySet());
    }

    @Override
    public void clearChildren() {
        for( Node n : new ArrayList<>(children.keySet()) ) {
            removeChild(n);
        }
    }

    @Override
    protected void onAttach( Node node ) {
        for( Node n : children.keySet() ) {
            node.attachChild(n);
        }
    }

    @Override
    protected void onDetach( Node node ) {
        for( Node n : children.keySet() ) {
            n.removeFromParent();
        }
    }

    /** Drops the children that were detached elsewhere. */
    protected void prune() {
        if( getNode() == null ) {
            return;
        }
        children.keySet().removeIf(n -> n.getParent() != getNode());
    }

    protected static Vector3f preferred( Spatial s ) {
        GuiControl c = s.getControl(GuiControl.class);
        return c == null ? new Vector3f() : c.getPreferredSize();
    }

    /** Places a child with its top-left corner at (x, y) and gives it the size. */
    protected static void place( Spatial s, float x, float y, float z, float w, float h, float d ) {
        s.setLocalTranslation(x, y, z);
        GuiControl c = s.getControl(GuiControl.class);
        if( c != null ) {
            c.setSize(new Vector3f(Math.max(0, w), Math.max(0, h), d));
        }
    }

    @Override
    protected void resetClone() {
        throw new UnsupportedOperationException("Layouts are not shared");
    }
}
