package zenratia.client.ui;

import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;

import com.simsilica.lemur.GuiGlobals;

/**
 *  The slot grid of a container view: xSlots by ySlots cells of cellSize, top-left
 *  at the origin with rows running down (-y).  The lines are drawn over a faint
 *  backing quad that takes the picks for the whole grid area.
 */
public class Grid extends Node {

    private final Geometry lines;
    private final Geometry backing;

    public Grid( int xSlots, int ySlots, int cellSize, int lineWidth ) {
        super("Grid");
        float width = xSlots * cellSize;
        float height = ySlots * cellSize;

        // One line per column and per row boundary, with 2 vertices of 3 floats each. For example,
        // a 2x3 grid gives (3 + 4) * 6 = 42 floats for 7 lines.
        float[] pos = new float[((xSlots + 1) + (ySlots + 1)) * 6];
        int i = 0;
        for( int x = 0; x <= xSlots; x++ ) {
            float fx = x * cellSize;
            i = put(pos, i, fx, 0);
            // Vertical lines run from the top at 0 down to -height.
            i = put(pos, i, fx, -height);
        }
        for( int y = 0; y <= ySlots; y++ ) {
            float fy = -y * cellSize;
            i = put(pos, i, 0, fy);
            i = put(pos, i, width, fy);
        }
        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Lines);
        mesh.setBuffer(VertexBuffer.Type.Position, 3, pos);
        mesh.updateBound();

        // Lines can't be picked, the backing quad takes the picks
        lines = new Geometry("gridLines", mesh) {
            @Override
            public int collideWith( Collidable other, CollisionResults results ) {
                return 0;
            }
        };
        lines.setMaterial(createMaterial());
        // The line width is in pixels.
        lines.getMaterial().getAdditionalRenderState().setLineWidth(lineWidth);
        // Both materials alpha-blend, so both geometries go in the transparent bucket.
        lines.setQueueBucket(RenderQueue.Bucket.Transparent);
        attachChild(lines);

        backing = new Geometry("gridBacking", new Quad(width, height));
        // The quad spans 0 to height upward. Moving it down by height makes it cover the same area
        // as the lines.
        backing.setLocalTranslation(0, -height, 0);
        backing.setMaterial(createMaterial());
        backing.setQueueBucket(RenderQueue.Bucket.Transparent);
        attachChild(backing);

        // The default color is white, which gives a backing at alpha 0.25.
        setGridColor(ColorRGBA.White);
    }

    private static int put( float[] pos, int i, float x, float y ) {
        pos[i++] = x;
        pos[i++] = y;
        pos[i++] = 0;
        return i;
    }

    private static Material createMaterial() {
        Material mat = GuiGlobals.getInstance().createMaterial(ColorRGBA.White, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Depth writes are off so the translucent backing does not hide the lines or what is drawn
        // after it.
        mat.getAdditionalRenderState().setDepthWrite(false);
        // Culling is off, so both faces draw whichever way the grid is turned.
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return mat;
    }

    /**
     *  Recolors the lines; the backing gets the same color at a quarter of its alpha.
     */
    public void setGridColor( ColorRGBA color ) {
        // The colors are cloned, so later changes to the caller's color do not reach the
        // materials. For example, alpha 1 gives a backing at 0.25.
        lines.getMaterial().setColor("Color", color.clone());
        ColorRGBA back = color.clone();
        back.a *= 0.25f;
        backing.getMaterial().setColor("Color", back);
    }
}
