/*
 * Builds the blueprint editing platform: a paper floor with a grid overlay, a larger old-paper
 * sheet beneath it, and four paper walls, each with its own grid overlay. It also converts between
 * world positions and cell coordinates. The floor is centred on the node's origin, and cells run
 * from 0 to 10 along x and z after a +5 offset. Paper quads never report collisions, and only the
 * grid quads are recorded in gridSides. As a result, picks land on the grid surfaces and
 * isBuildArea() can recognise them.
 */
package zenratia.client.ui.bp;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.mathd.Vec3i;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The paper platform with grid-lined floor and sides that
 *  forms the cell area while editing blueprint data.
 *
 */
public class BuildArea extends Node {

    static Logger log = LoggerFactory.getLogger(BuildArea.class);

    private Set<Spatial> gridSides = new HashSet<>();

    public BuildArea( AssetManager assets ) {
        super("buildArea");

        // The node is 10 local units wide, one per cell, and is scaled by 100/10 = 10, so the
        // platform spans 100 units in its parent.
        float size = 10;
        float halfSize = size * 0.5f;
        setLocalScale(100f / size);
        // Reporting no collisions hides every paper surface from picking, so rays pass through to
        // the grid quads.
        Quad plainQuad = new Quad(size, size) {
            @Override
            public int collideWith( Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound, CollisionResults results ) {
                return 0;
            }
        };
        Quad gridQuad = new Quad(size, size) {
            @Override
            public int collideWith( Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound, CollisionResults results ) {
                if( other instanceof Ray == false ) {
                    return super.collideWith(other, worldMatrix, worldBound, results);
                }

                // Need to compute the normal; a side facing away from the pick ray is skipped
                Vector3f dir = worldMatrix.multNormal(new Vector3f(0, 0, 1), null);
                dir.normalizeLocal();
                if( dir.dot(((Ray)other).getDirection()) > 0 ) {
                    return 0;
                }
                return super.collideWith(other, worldMatrix, worldBound, results);
            }
        };
        // With Repeat wrap, scaling the texture coordinates by 10 tiles the grid image once per
        // cell.
        gridQuad.scaleTextureCoordinates(new Vector2f(10, 10));

        Texture paperTexture = assets.loadTexture("Interface/paper.jpg");
        Texture gridTexture = assets.loadTexture("Interface/DrawnGrid64.png");
        gridTexture.setWrap(Texture.WrapMode.Repeat);
        Texture oldPaperTexture = assets.loadTexture("Interface/old-paper-flattened.png");

        Material paperMaterial = GuiGlobals.getInstance().createMaterial(paperTexture, true).getMaterial();
        paperMaterial.setColor("Diffuse", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        paperMaterial.setColor("Ambient", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        paperMaterial.setBoolean("UseMaterialColors", true);

        Material gridMaterial = GuiGlobals.getInstance().createMaterial(gridTexture, true).getMaterial();
        gridMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        gridMaterial.setColor("Diffuse", new ColorRGBA(1f, 60 / 255f, 28 / 255f, 0.5f));
        gridMaterial.setBoolean("UseMaterialColors", true);

        Material oldPaperMaterial = GuiGlobals.getInstance().createMaterial(oldPaperTexture, true).getMaterial();
        oldPaperMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        oldPaperMaterial.setColor("Diffuse", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        oldPaperMaterial.setColor("Ambient", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        oldPaperMaterial.setBoolean("UseMaterialColors", true);

        Geometry geom = new Geometry("platform.paper", plainQuad);
        geom.setMaterial(paperMaterial);
        // The quad spans 0..10 in x and y. Rotating it -90° about X maps it to x 0..10 and z
        // -10..0, and the move (-5, 0, 5) then centres it at x -5..5 and z -5..5.
        geom.move(-halfSize, 0, halfSize);
        geom.rotate(-FastMath.HALF_PI, 0, 0);
        // Layers order the drawing: old paper at layer 1, floor paper at 2, floor grid at 3.
        LayerComparator.setLayer(geom, 2);
        attachChild(geom);

        // The grid material first
        geom = geom.clone();
        geom.setMesh(gridQuad);
        geom.setMaterial(gridMaterial);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);

        // Also want to make it in a slightly different layer so
        // that is the first thing drawn after the platform
        LayerComparator.setLayer(geom, 3);

        attachChild(geom);
        gridSides.add(geom);

        // The old paper texture last
        geom = geom.clone();
        geom.setMesh(plainQuad);
        geom.setMaterial(oldPaperMaterial);
        // This clone starts at (-5, 0, 5). The move brings it to (-7, -0.05, 7), and the 1.4 scale
        // makes it 14 units wide, so it spans x -7..7 and z -7..7, just below the floor.
        geom.setLocalScale(1.4f);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        geom.move(-0.2f * size, -0.05f, 0.2f * size);
        LayerComparator.setLayer(geom, 1);
        attachChild(geom);

        // The sides
        for( int i = 0; i < 4; i++ ) {
            geom = new Geometry("platform.back" + (i + 1), plainQuad);
            geom.setMaterial(paperMaterial);
            float angle = FastMath.HALF_PI * i;
            geom.rotate(0, FastMath.HALF_PI * i, 0);

            float x = (float)Math.sin(angle) * halfSize;
            float z = (float)Math.cos(angle) * halfSize;

            geom.move(-x, 0, -z);
            geom.move(-z, 0, x);
            attachChild(geom);

            // Attach a grid
            geom = geom.clone();
            geom.setMesh(gridQuad);
            geom.setMaterial(gridMaterial);
            geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            // Unlike the floor grid, the wall grids use layer 2.
            LayerComparator.setLayer(geom, 2);
            attachChild(geom);
            gridSides.add(geom);
        }
    }

    /**
     * Only grid quads are registered, since they are the only surfaces a pick can hit.
     */
    public boolean isBuildArea( Spatial s ) {
        return gridSides.contains(s);
    }

    /**
     * Returns fractional cell coordinates with the floor at y = 0, one local unit per cell. The
     * value is not rounded or range-checked.
     */
    public Vector3f toCell( Vector3f world ) {
        Vector3f local = worldToLocal(world, null);

        // Offset for cell coordinates
        local.addLocal(5, 0, 5);

        return local;
    }

    /**
     * Uses only the inverse world rotation, so the normal comes back unit-length but the node's
     * scale is not applied.
     */
    public Vector3f toNormal( Vector3f normal ) {
        return getWorldRotation().inverse().mult(normal);
    }

    public Vec3i getCell( Vector3f world, Vector3f normal ) {

        // Alter the world a little bit so that we can expect to get an
        // offset cell based on the normal
        world = world.add(normal.mult(0.0001f));

        Vector3f local = worldToLocal(world, null);

        // Offset for cell coordinates
        local.addLocal(5, 0, 5);

        return new Vec3i((int)Math.floor(local.x),
                (int)Math.floor(local.y),
                (int)Math.floor(local.z));
    }

    /**
     * Gives local (-5, 0, -5), the floor corner where cell (0, 0, 0) begins, undoing the +5 offset
     * used in getCell().
     */
    public Vector3f getOriginLocation() {

        Vector3f loc = new Vector3f(0, 0, 0);
        loc.subtractLocal(5, 0, 5);

        return loc;
    }

    /**
     * The inverse of getCell() for a given offset within the cell. Cell (7, 0, 3) with offset
     * (0.5, 0.5, 0.5) maps to local (2.5, 0.5, -1.5), the centre of that cell.
     */
    public Vector3f getCellLocation( Vec3i cell, Vector3f offset ) {

        Vector3f loc = new Vector3f(cell.x + offset.x, cell.y + offset.y, cell.z + offset.z);
        loc.subtractLocal(5, 0, 5);

        return loc;
    }

}
