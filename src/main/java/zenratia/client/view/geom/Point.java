package zenratia.client.view.geom;

/**
 *  One point sprite of a PointMesh: position, size, RGBA color packed as an int (red in the
 *  high byte) and the texture rectangle u1,v1 to u2,v2 it shows.
 */
public class Point {
    public float x;
    public float y;
    public float z;
    public float size;
    /**
     * E.g. 0xFF0000FF is opaque red.
     */
    public int color;
    /**
     * u1,v1 and u2,v2 are opposite corners of the rectangle.
     */
    public float u1;
    public float v1;
    public float u2;
    public float v2;

    public Point() {
    }
}
