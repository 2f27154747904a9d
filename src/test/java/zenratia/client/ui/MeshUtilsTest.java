package zenratia.client.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.shape.Quad;

/**
 *  A picked point on a mesh triangle maps to the texture coordinate under it.
 */
public class MeshUtilsTest {

    @Test
    public void pointOnQuadGivesItsTextureCoordinate() {
        // A 2x4 quad: texture u runs with x/2 and v with y/4 on both triangles
        Quad quad = new Quad(2, 4);
        Vector3f[] points = { new Vector3f(1.5f, 1, 0), new Vector3f(0.5f, 3, 0) };
        for( int tri = 0; tri < 2; tri++ ) {
            for( Vector3f p : points ) {
                Vector2f bary = MeshUtils.getBarycentricCoord(quad, tri, p);
                Vector2f uv = MeshUtils.getTextureCoordinate(quad, tri, bary);
                assertEquals(p.x / 2, uv.x, 1e-5);
                assertEquals(p.y / 4, uv.y, 1e-5);
            }
        }
    }
}
