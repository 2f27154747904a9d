/*
 * One unit quad is shared by both geometries, and reshape scales it to the component's size. The
 * area shown is set only through texture coordinates. These are recomputed whenever the radius,
 * center or size changes. The quad spans (0, -1) to (1, 0), so after scaling it fills the
 * component downward from its position. Both materials blend by alpha, and the fluid layer sits
 * slightly in front of the terrain.
 */
package zenratia.client.ui;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture;

import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The map's terrain picture: the terrain texture with the fluid texture over it,
 *  filling the component's area.  The textures repeat over the world with 'scale'
 *  texels per world unit, texel (0, 0) at world (0, 0) and v running toward -z;
 *  the area shows the world center +/- the world radius across its width.
 */
public class MapComponent extends AbstractGuiComponent implements MapLayer {

    /**
     * Coordinates for both layers come from this texture's image size.
     */
    private final Texture terrain;
    private final double scale;
    private final Node root = new Node("map");
    private final Mesh mesh = new Mesh();
    private final Geometry terrainGeom;
    private final Geometry fluidGeom;
    private double worldRadius = 1;
    private final Vec3d worldCenter = new Vec3d();
    /**
     * The width and height start at 1 so the constructor's updateTexCoords has a nonzero width
     * before the first reshape.
     */
    private float width = 1;
    private float height = 1;

    public MapComponent( AssetManager assets, Texture terrain, Texture fluid, double scale ) {
        this.terrain = terrain;
        this.scale = scale;
        // Repeat makes coordinates outside 0-1 tile the textures.
        terrain.setWrap(Texture.WrapMode.Repeat);
        fluid.setWrap(Texture.WrapMode.Repeat);

        // The corners are bottom-left, bottom-right, top-right and top-left. The texture
        // coordinates in updateTexCoords follow the same order.
        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[] { 0, -1, 0,  1, -1, 0,  1, 0, 0,  0, 0, 0 });
        // These eight floats, for four corners, are filled by updateTexCoords.
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[8]);
        mesh.setBuffer(VertexBuffer.Type.Index, 3, new short[] { 0, 1, 2,  0, 2, 3 });
        mesh.updateBound();

        terrainGeom = new Geometry("mapTerrain", mesh);
        terrainGeom.setMaterial(createMaterial(assets, terrain));
        root.attachChild(terrainGeom);
        fluidGeom = new Geometry("mapFluid", mesh);
        fluidGeom.setMaterial(createMaterial(assets, fluid));
        // The 0.005 offset in z keeps the fluid drawn over the terrain.
        fluidGeom.setLocalTranslation(0, 0, 0.005f);
        root.attachChild(fluidGeom);
        updateTexCoords();
    }

    private static Material createMaterial( AssetManager assets, Texture texture ) {
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setTexture("ColorMap", texture);
        mat.setColor("Color", ColorRGBA.White.clone());
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        return mat;
    }

    /** Fades the map picture; 0 hides it. */
    public void setAlpha( float alpha ) {
        for( Geometry g : new Geometry[] { terrainGeom, fluidGeom } ) {
            g.getMaterial().setColor("Color", new ColorRGBA(1, 1, 1, alpha));
        }
        // CullHint.Always skips drawing altogether at zero alpha.
        root.setCullHint(alpha <= 0 ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
    }

    @Override
    public void setWorldRadius( double radius ) {
        this.worldRadius = radius;
        updateTexCoords();
    }

    @Override
    public void setWorldCenter( Vec3d center ) {
        worldCenter.set(center);
        updateTexCoords();
    }

    /** Sets the texture coordinates of the four corners from the world area shown. */
    protected void updateTexCoords() {
        // Half the width maps to the radius, so halfX equals worldRadius and halfZ follows the
        // aspect ratio. For example, with width 200, height 100 and radius 50, halfX is 50 and
        // halfZ is 25. With center 0, scale 1 and a 256-texel texture, u runs from about -0.195 to
        // 0.195.
        double unitsPerPixel = worldRadius / (width * 0.5);
        double halfX = width * 0.5 * unitsPerPixel;
        double halfZ = height * 0.5 * unitsPerPixel;
        double w = terrain.getImage().getWidth();
        double h = terrain.getImage().getHeight();
        float u0 = (float)((worldCenter.x - halfX) * scale / w);
        float u1 = (float)((worldCenter.x + halfX) * scale / w);
        // Screen up is world -z
        float vTop = (float)(-(worldCenter.z - halfZ) * scale / h);
        // In that example vBottom is about -0.098 and vTop about 0.098.
        float vBottom = (float)(-(worldCenter.z + halfZ) * scale / h);
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] { u0, vBottom,  u1, vBottom,  u1, vTop,  u0, vTop });
    }

    @Override
    protected void onAttach( Node node ) {
        node.attachChild(root);
    }

    @Override
    protected void onDetach( Node node ) {
        root.removeFromParent();
    }

    /**
     * Leaving the size untouched means the map asks for no room of its own.
     */
    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        // The clamp to 1 keeps unitsPerPixel from dividing by zero.
        width = Math.max(1, size.x);
        height = Math.max(1, size.y);
        root.setLocalScale(width, height, 1);
        root.setLocalTranslation(pos.x, pos.y, pos.z);
        // This raises the z handed on, so components reshaped after this one sit in front of the
        // map.
        pos.z += 0.01f;
        updateTexCoords();
    }
}
