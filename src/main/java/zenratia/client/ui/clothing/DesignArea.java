/*
 * Builds the two halves of the painted design as strips that share one lit, double-sided material
 * whose diffuse, normal and specular maps come from the painter. createHalf makes each half as a
 * mesh of COLUMNS quads. rebuild regenerates both meshes and their tangents whenever the mode
 * changes, reattaches the visible halves, and re-centers if center() was ever called. The show
 * flags only attach or detach the geometries, so toggling them never rebuilds a mesh. In Flat mode
 * the halves lie side by side in the XY plane with GAP between them. In Figure mode the two halves
 * together wrap once around a cylinder whose circumference equals HEIGHT.
 */
package zenratia.client.ui.clothing;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.jme3.util.mikktspace.MikktspaceTangentGenerator;

import zenratia.fabric.ClothingPainter;

/**
 *  The painted clothing design: two halves of the 32x32 swatch grid (left u < 0.5, right
 *  u >= 0.5) shown flat side by side or wrapped around a figure, textured with the painter's
 *  textures so a picked texture coordinate names the swatch cell.
 */
public class DesignArea extends Node {

    public enum Mode { Figure, Flat }

    /**
     * HEIGHT is the strip height and, in Flat mode, also the combined width of both halves, since
     * u from 0 to 1 maps to x from 0 to HEIGHT before the right half's GAP is added.
     */
    private static final float HEIGHT = 400;
    private static final float GAP = 10;
    /**
     * Quads per half, so each half has COLUMNS + 1 bottom/top vertex pairs.
     */
    private static final int COLUMNS = 16;

    private Material material;
    private Geometry left;
    private Geometry right;
    private Mode mode = Mode.Figure;
    private boolean showLeft = true;
    private boolean showRight = true;
    /**
     * Set by the first center() call and never cleared here, so every later rebuild re-centers the
     * area.
     */
    private boolean centered;

    public DesignArea( AssetManager assets, ClothingPainter painter ) {
        super("designArea");
        material = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        material.setTexture("DiffuseMap", painter.getDiffuseTexture());
        material.setTexture("NormalMap", painter.getNormalTexture());
        material.setTexture("SpecularMap", painter.getSpecularTexture());
        material.setFloat("Shininess", 16);
        // Culling is off so the inside of the wrapped figure and the back of the flat strips still
        // render.
        material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        left = new Geometry("designLeft");
        left.setMaterial(material);
        right = new Geometry("designRight");
        right.setMaterial(material);
        // The halves have no meshes until this first rebuild, and center() reads their mesh
        // bounds.
        rebuild();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode( Mode mode ) {
        // Ignoring null and an unchanged mode avoids a needless mesh and tangent rebuild.
        if( mode == null || this.mode == mode ) {
            return;
        }
        this.mode = mode;
        rebuild();
    }

    public boolean getShowLeft() {
        return showLeft;
    }

    public void setShowLeft( boolean showLeft ) {
        this.showLeft = showLeft;
        resetVisible();
    }

    public boolean getShowRight() {
        return showRight;
    }

    public void setShowRight( boolean showRight ) {
        this.showRight = showRight;
        resetVisible();
    }

    /**
     *  Moves the area so the middle of its shape sits at its parent's origin; it stays centered
     *  when the mode changes.
     */
    @Override
    public Spatial center() {
        centered = true;
        // The bound is cloned because mergeLocal changes the box it is called on. Both halves
        // count even when one is hidden, so hiding a half doesn't shift the area.
        BoundingBox box = (BoundingBox)left.getMesh().getBound().clone();
        box.mergeLocal(right.getMesh().getBound());
        // In Flat mode the box spans x 0 to 410 and y 0 to 400 (the left half covers x 0 to 200,
        // the right 210 to 410), so the node moves by (-205, -200, 0).
        setLocalTranslation(box.getCenter().negate());
        return this;
    }

    protected void rebuild() {
        left.setMesh(createHalf(0));
        right.setMesh(createHalf(1));
        // The Lighting material's normal map needs tangents, so they are generated for each new
        // mesh after it is set on its geometry.
        MikktspaceTangentGenerator.generate(left);
        MikktspaceTangentGenerator.generate(right);
        resetVisible();
        if( centered ) {
            center();
        }
    }

    protected void resetVisible() {
        // Hidden halves are detached so the cursor can't pick them.
        if( showLeft ) {
            attachChild(left);
        } else {
            left.removeFromParent();
        }
        if( showRight ) {
            attachChild(right);
        } else {
            right.removeFromParent();
        }
    }

    /**
     *  One half as a strip of COLUMNS quads, bottom to top over the full v range.
     */
    protected Mesh createHalf( int half ) {
        // There are two vertices per column edge, bottom (j = 0) and top (j = 1): 17 pairs and 34
        // vertices for 16 columns.
        int count = (COLUMNS + 1) * 2;
        float[] pos = new float[count * 3];
        float[] norm = new float[count * 3];
        float[] tex = new float[count * 2];
        float radius = HEIGHT / FastMath.TWO_PI;
        for( int i = 0; i <= COLUMNS; i++ ) {
            // u runs from half * 0.5 to half * 0.5 + 0.5 in steps of 1/32; for example, the right
            // half's first edge is at u = 0.5 and its last at u = 1.0.
            float u = half * 0.5f + i * 0.5f / COLUMNS;
            float x, z, nx, nz;
            if( mode == Mode.Flat ) {
                // Flat: x grows with u, and the right half is pushed GAP further out so the two
                // halves don't touch.
                x = u * HEIGHT + half * GAP;
                z = 0;
                nx = 0;
                nz = 1;
            } else {
                // Figure: u = 0 faces +z (sin 0 = 0, cos 0 = 1) and u = 0.25 faces +x. The normal
                // points straight out from the axis, so the position is the normal times the
                // radius. The halves meet at u = 0.5 and at u = 1, which lands on u = 0.
                float a = u * FastMath.TWO_PI;
                nx = FastMath.sin(a);
                nz = FastMath.cos(a);
                x = nx * radius;
                z = nz * radius;
            }
            for( int j = 0; j < 2; j++ ) {
                // Vertex 2i is the bottom and vertex 2i + 1 is the top of column edge i.
                int v = i * 2 + j;
                pos[v * 3] = x;
                pos[v * 3 + 1] = j * HEIGHT;
                pos[v * 3 + 2] = z;
                norm[v * 3] = nx;
                // The normal's y is left at the array's zero, so normals are horizontal in both
                // modes.
                norm[v * 3 + 2] = nz;
                tex[v * 2] = u;
                // v is 0 at the bottom and 1 at the top, so each half covers the full v range.
                tex[v * 2 + 1] = j;
            }
        }
        short[] index = new short[COLUMNS * 6];
        for( int i = 0; i < COLUMNS; i++ ) {
            int b = i * 2;
            // Two triangles per quad: bottom-left, bottom-right, top-right, then bottom-left,
            // top-right, top-left. With culling off, winding hides neither side.
            short[] quad = { (short)b, (short)(b + 2), (short)(b + 3), (short)b, (short)(b + 3), (short)(b + 1) };
            System.arraycopy(quad, 0, index, i * 6, 6);
        }
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(norm));
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(tex));
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(index));
        // The bound must be refreshed so center() and picking see the new extent.
        mesh.updateBound();
        return mesh;
    }
}
