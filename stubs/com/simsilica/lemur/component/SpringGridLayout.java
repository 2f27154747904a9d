// Stand-in for the GUI toolkit's SpringGridLayout: lays children out in a grid of rows and columns.
package com.simsilica.lemur.component;

import java.util.*;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.FillMode;

/**
 *  A grid whose rows run along the major axis and columns along the minor axis.
 *  addChild(n) starts a new row, addChild(n, col) puts n in that column of the
 *  last row, addChild(n, row, col) places it exactly.  Each row and column is as
 *  big as its largest child; space beyond (or short of) the preferred size is
 *  handed out per fill mode: major fill along the major axis, minor fill along the minor.
 */
public class SpringGridLayout extends AbstractLayout {

    private final Axis major;
    private final Axis minor;
    private final FillMode majorFill;
    private final FillMode minorFill;
    private int lastRow = -1;

    public SpringGridLayout( Axis major, Axis minor ) {
        this(major, minor, FillMode.Even, FillMode.Last);
    }

    public SpringGridLayout( Axis major, Axis minor, FillMode majorFill, FillMode minorFill ) {
        this.major = major;
        this.minor = minor;
        this.majorFill = majorFill;
        this.minorFill = minorFill;
    }

    @Override
    protected Object toConstraint( Object... c ) {
        int row, col;
        if( c == null || c.length == 0 ) {
            row = lastRow + 1;
            col = 0;
        } else if( c.length == 1 ) {
            row = Math.max(lastRow, 0);
            col = ((Number)c[0]).intValue();
        } else {
            row = ((Number)c[0]).intValue();
            col = ((Number)c[1]).intValue();
        }
        lastRow = Math.max(lastRow, row);
        return new Cell(row, col);
    }

    @Override
    public void removeChild( Node n ) {
        super.removeChild(n);
        resetLastRow();
    }

    @Override
    public void clearChildren() {
        super.clearChildren();
        lastRow = -1;
    }

    private void resetLastRow() {
        lastRow = -1;
        for( Object c : children.values() ) {
            lastRow = Math.max(lastRow, ((Cell)c).row);
        }
    }

    /** Sizes of the rows (index 0) and columns (index 1) as the children ask for them. */
    private float[][] sizes() {
        prune();
        int rows = 0, cols = 0;
        for( Object o : children.values() ) {
            Cell c = (Cell)o;
            rows = Math.max(rows, c.row + 1);
            cols = Math.max(cols, c.col + 1);
        }
        float[] rowSizes = new float[rows];
        float[] colSizes = new float[cols];
        for( Map.Entry<Node, Object> e : children.entrySet() ) {
            Cell c = (Cell)e.getValue();
            Vector3f p = preferred(e.getKey());
            rowSizes[c.row] = Math.max(rowSizes[c.row], get(p, major));
            colSizes[c.col] = Math.max(colSizes[c.col], get(p, minor));
        }
        return new float[][] { rowSizes, colSizes };
    }

    private static float get( Vector3f v, Axis a ) {
        return a == Axis.X ? v.x : a == Axis.Y ? v.y : v.z;
    }

    private static float sum( float[] a ) {
        float s = 0;
        for( float f : a ) {
            s += f;
        }
        return s;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        float[][] s = sizes();
        float m = sum(s[0]);
        float n = sum(s[1]);
        float x = major == Axis.X ? m : n;
        float y = major == Axis.X ? n : m;
        size.x = Math.max(size.x, x);
        size.y = Math.max(size.y, y);
    }

    /** Spreads the difference between the total and the preferred sizes per the fill mode. */
    private static float[] fill( float[] pref, float total, FillMode mode ) {
        float[] result = pref.clone();
        int n = result.length;
        if( n == 0 ) {
            return result;
        }
        float diff = total - sum(pref);
        switch( mode ) {
            case First:
                result[0] = Math.max(0, result[0] + diff);
                break;
            case Last:
                result[n - 1] = Math.max(0, result[n - 1] + diff);
                break;
            case Even:
                for( int i = 0; i < n; i++ ) {
                    result[i] = Math.max(0, result[i] + diff / n);
                }
                break;
            case ForcedEven:
                Arrays.fill(result, total / n);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        float[][] s = sizes();
        float majorTotal = get(size, major);
        float minorTotal = get(size, minor);
        float[] rows = fill(s[0], majorTotal, majorFill);
        float[] cols = fill(s[1], minorTotal, minorFill);
        float[] rowStart = new float[rows.length];
        float[] colStart = new float[cols.length];
        for( int i = 1; i < rows.length; i++ ) {
            rowStart[i] = rowStart[i - 1] + rows[i - 1];
        }
        for( int i = 1; i < cols.length; i++ ) {
            colStart[i] = colStart[i - 1] + cols[i - 1];
        }
        for( Map.Entry<Node, Object> e : children.entrySet() ) {
            Cell c = (Cell)e.getValue();
            float x, y, w, h;
            if( major == Axis.X ) {
                x = rowStart[c.row]; w = rows[c.row];
                y = colStart[c.col]; h = cols[c.col];
            } else {
                x = colStart[c.col]; w = cols[c.col];
                y = rowStart[c.row]; h = rows[c.row];
            }
            place(e.getKey(), pos.x + x, pos.y - y, pos.z, w, h, size.z);
        }
    }

    private static final class Cell {
        final int row, col;

        Cell( int row, int col ) {
            this.row = row;
            this.col = col;
        }

        @Override
        public boolean equals( Object o ) {
            return o instanceof Cell && ((Cell)o).row == row && ((Cell)o).col == col;
        }

        @Override
        public int hashCode() {
            return row * 31 + col;
        }
    }
}
