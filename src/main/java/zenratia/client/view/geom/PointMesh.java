/*
 * Packs an array of Point objects into a Points-mode jME Mesh. Each point's position, size, color
 * and texture rectangle go into four parallel float buffers in array order, so vertex i is
 * points[i]. The int color is unpacked into four 0-1 floats by ColorRGBA.fromIntRGBA. An empty
 * array gives a mesh with no vertices.
 */
package zenratia.client.view.geom;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;

/**
 *  A points mesh of point sprites, one vertex per Point: Position (3 floats), Size (1),
 *  Color (4, 0-1) and TexCoord (4: u1, v1, u2, v2).
 */
public class PointMesh extends Mesh {

    public PointMesh( Point[] points ) {
        setMode(Mode.Points);
        int count = points.length;
        FloatBuffer pos = BufferUtils.createFloatBuffer(count * 3);
        FloatBuffer size = BufferUtils.createFloatBuffer(count);
        FloatBuffer color = BufferUtils.createFloatBuffer(count * 4);
        FloatBuffer tex = BufferUtils.createFloatBuffer(count * 4);
        // One scratch color is reused for every point; only its four components are copied into
        // the buffer.
        ColorRGBA c = new ColorRGBA();
        for( Point p : points ) {
            pos.put(p.x).put(p.y).put(p.z);
            size.put(p.size);
            c.fromIntRGBA(p.color);
            color.put(c.r).put(c.g).put(c.b).put(c.a);
            tex.put(p.u1).put(p.v1).put(p.u2).put(p.v2);
        }
        setBuffer(Type.Position, 3, pos);
        setBuffer(Type.Size, 1, size);
        setBuffer(Type.Color, 4, color);
        setBuffer(Type.TexCoord, 4, tex);
        // The bound and the counts are computed after all buffers are set, because both are read
        // from them.
        updateBound();
        updateCounts();
    }
}
