// Stand-in for the GUI toolkit's Insets3f: space kept around an element's content.
package com.simsilica.lemur;

/**
 *  Top, left, bottom, right (and front/back) margins.
 */
public class Insets3f {

    public float top, left, bottom, right, front, back;

    public Insets3f( float top, float left, float bottom, float right ) {
        this(top, left, bottom, right, 0, 0);
    }

    public Insets3f( float top, float left, float bottom, float right, float front, float back ) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.front = front;
        this.back = back;
    }

    public Insets3f clone() {
        return new Insets3f(top, left, bottom, right, front, back);
    }

    @Override
    public String toString() {
        return "Insets3f[" + top + ", " + left + ", " + bottom + ", " + right + "]";
    }
}
