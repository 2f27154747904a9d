// Stand-in for the GUI toolkit's BorderLayout: children at the edges and one in the centre.
package com.simsilica.lemur.component;

import java.util.Map;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

/**
 *  North and South take their preferred height across the full width, West and
 *  East their preferred width between them, and Center the rest.  A child added
 *  without a position goes to Center.
 */
public class BorderLayout extends AbstractLayout {

    public enum Position { North, South, East, West, Center }

    public BorderLayout() {
    }

    @Override
    protected Object toConstraint( Object... c ) {
        if( c == null || c.length == 0 ) {
            return Position.Center;
        }
        // A constraint that is not a Position fails here with a ClassCastException, and a null one
        // is stored and only fails when reshape switches on it. Lemur's BorderLayout rejects both
        // in addChild with an IllegalArgumentException.
        return (Position)c[0];
    }

    private Vector3f pref( Position p ) {
        for( Map.Entry<Node, Object> e : children.entrySet() ) {
            if( e.getValue() == p ) {
                return preferred(e.getKey());
            }
        }
        return new Vector3f();
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        prune();
        Vector3f n = pref(Position.North), s = pref(Position.South);
        Vector3f w = pref(Position.West), e = pref(Position.East), c = pref(Position.Center);
        float width = Math.max(Math.max(n.x, s.x), w.x + c.x + e.x);
        float height = n.y + s.y + Math.max(c.y, Math.max(w.y, e.y));
        size.x = Math.max(size.x, width);
        size.y = Math.max(size.y, height);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        prune();
        float north = pref(Position.North).y;
        float south = pref(Position.South).y;
        float west = pref(Position.West).x;
        float east = pref(Position.East).x;
        float midHeight = size.y - north - south;
        for( Map.Entry<Node, Object> en : children.entrySet() ) {
            Node child = en.getKey();
            switch( (Position)en.getValue() ) {
                case North:
                    place(child, pos.x, pos.y, pos.z, size.x, north, size.z);
                    break;
                case South:
                    place(child, pos.x, pos.y - size.y + south, pos.z, size.x, south, size.z);
                    break;
                case West:
                    place(child, pos.x, pos.y - north, pos.z, west, midHeight, size.z);
                    break;
                case East:
                    place(child, pos.x + size.x - east, pos.y - north, pos.z, east, midHeight, size.z);
                    break;
                default:
                    place(child, pos.x + west, pos.y - north, pos.z, size.x - west - east, midHeight, size.z);
                    break;
            }
        }
    }
}
