/*
 * Draws an axis-aligned box between two cell corners as a see-through fill plus a wire outline,
 * each with its own material. setColor updates the two ColorRGBA objects given to the materials in
 * place. setArea reshapes both meshes to the same center and half-extents. The fill box is built
 * around the center, while the wire box is built around its origin and moved to the center by
 * translation.
 */
package zenratia.client.view;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.jme3.scene.debug.WireBox;
import com.simsilica.mathd.Vec3i;

/**
 *  A translucent box with solid edges that shows a claim area, spanning min to max in local
 *  space.  An area with no height is shown DEFAULT_HEIGHT high.
 */
public class AreaField extends Node {

    public static final int DEFAULT_HEIGHT = 3;

    private final Geometry fill;
    private final Geometry edges;
    /**
     * The same objects are set on the materials, and setColor changes them in place rather than
     * replacing them.
     */
    private final ColorRGBA fillColor = new ColorRGBA();
    private final ColorRGBA edgeColor = new ColorRGBA();

    public AreaField( AssetManager assets, Vec3i min, Vec3i max ) {
        super("AreaField");
        fill = new Geometry("areaFill", new Box(1, 1, 1));
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", fillColor);
        // Alpha blending, the transparent bucket and no depth writes let things inside and behind
        // the fill show through it.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        mat.getAdditionalRenderState().setDepthWrite(false);
        fill.setMaterial(mat);
        fill.setQueueBucket(RenderQueue.Bucket.Transparent);
        attachChild(fill);

        edges = new Geometry("areaEdges", new WireBox(1, 1, 1));
        mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", edgeColor);
        edges.setMaterial(mat);
        attachChild(edges);

        setColor(ColorRGBA.Cyan);
        setArea(min, max);
    }

    /**
     *  Edges take the color, the fill a quarter-alpha version of it.
     */
    public void setColor( ColorRGBA color ) {
        edgeColor.set(color);
        // For example, opaque cyan gives cyan edges and a fill with alpha 0.25.
        fillColor.set(color.r, color.g, color.b, color.a * 0.25f);
    }

    public void setArea( Vec3i min, Vec3i max ) {
        // A flat area (max.y not above min.y) gets min.y + 3 as its top; for example, min.y =
        // max.y = 5 gives a box from y 5 to y 8.
        int top = max.y > min.y ? max.y : min.y + DEFAULT_HEIGHT;
        Vector3f lo = new Vector3f(min.x, min.y, min.z);
        Vector3f hi = new Vector3f(max.x, top, max.z);
        // These are half-sizes: min (0,5,0) and max (4,5,2) give hi (4,8,2), extent (2, 1.5, 1)
        // and center (2, 6.5, 1).
        Vector3f extent = hi.subtract(lo).multLocal(0.5f);
        Vector3f center = lo.add(extent);
        ((Box)fill.getMesh()).updateGeometry(center, extent.x, extent.y, extent.z);
        ((WireBox)edges.getMesh()).updatePositions(extent.x, extent.y, extent.z);
        // The wire box is placed by translation because updatePositions only takes sizes.
        edges.setLocalTranslation(center);
        // Bounds are refreshed so culling and picking use the new size.
        fill.updateModelBound();
        edges.updateModelBound();
    }
}
