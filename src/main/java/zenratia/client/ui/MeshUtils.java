package zenratia.client.ui;

import java.nio.FloatBuffer;

import com.jme3.math.Triangle;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

/**
 *  Helpers to find where on a mesh triangle a point lies, for example to turn a
 *  pick hit into texture coordinates.
 */
public class MeshUtils {

    /**
     *  The barycentric weights (u, v) of the mesh-local point in the triangle, such
     *  that p = a + u * (b - a) + v * (c - a).
     */
    public static Vector2f getBarycentricCoord( Mesh mesh, int triangleIndex, Vector3f p ) {
        Triangle tri = new Triangle();
        mesh.getTriangle(triangleIndex, tri);
        Vector3f a = tri.get1();
        Vector3f e1 = tri.get2().subtract(a);
        Vector3f e2 = tri.get3().subtract(a);
        Vector3f ep = p.subtract(a);
        float d11 = e1.dot(e1);
        float d12 = e1.dot(e2);
        float d22 = e2.dot(e2);
        float dp1 = ep.dot(e1);
        float dp2 = ep.dot(e2);
        // Determinant of the edges' dot products; it is zero only when the corners are collinear
        // or coincide.
        float denom = d11 * d22 - d12 * d12;
        // A degenerate triangle gives (0, 0), which maps to corner a.
        if( denom == 0 ) {
            return new Vector2f();
        }
        // Cramer's rule on the 2x2 system, which projects p onto the triangle's plane, so points
        // off the plane still get weights. Example: p at corner c gives (0, 1).
        float u = (d22 * dp1 - d12 * dp2) / denom;
        float v = (d11 * dp2 - d12 * dp1) / denom;
        return new Vector2f(u, v);
    }

    /**
     *  The texture coordinate at the barycentric position (as from getBarycentricCoord())
     *  in the triangle.
     */
    public static Vector2f getTextureCoordinate( Mesh mesh, int triangleIndex, Vector2f bary ) {
        int[] index = new int[3];
        mesh.getTriangle(triangleIndex, index);
        // Two floats per vertex, read by absolute index, so the buffer's position is left as it
        // was.
        FloatBuffer tc = (FloatBuffer)mesh.getBuffer(VertexBuffer.Type.TexCoord).getData();
        Vector2f a = new Vector2f(tc.get(index[0] * 2), tc.get(index[0] * 2 + 1));
        Vector2f b = new Vector2f(tc.get(index[1] * 2), tc.get(index[1] * 2 + 1));
        Vector2f c = new Vector2f(tc.get(index[2] * 2), tc.get(index[2] * 2 + 1));
        // Same form as the barycentric weights: a + u * (b - a) + v * (c - a).
        Vector2f result = a.clone();
        result.addLocal(b.subtract(a).multLocal(bary.x));
        result.addLocal(c.subtract(a).multLocal(bary.y));
        return result;
    }
}
