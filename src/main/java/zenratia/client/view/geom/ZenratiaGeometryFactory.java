/*
 * Turns cell arrays into jME geometry. generateBlocks walks every cell in y, z, x order and groups
 * faces into one MeshBuilder per material key; generateFluid does the same for fluid with a single
 * water builder. Each call first removes the children it generated before, tagged by user data, so
 * blocks and fluid can share one node and be rebuilt independently. attach turns each non-empty
 * builder into a Geometry with its material, skipping names the map lacks. MeshBuilder stores four
 * vertices per quad with per-vertex light colors, and build() adds texture coordinates and two
 * triangles per quad.
 */
package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.util.BufferUtils;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.ColliderlessMesh;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Meshes leaf cells: one quad per visible block face (a side flagged visible in the cell's
 *  side mask whose neighbor in the array is not an opaque block), half-height slabs, crossed
 *  quads for plants, one geometry per block material.  Vertex colors carry the light of the
 *  cell in front of each face (averaged over a vertex's four front cells when smooth); a light
 *  cell outside the light data takes the block cell's own light.  The model variant builds
 *  ColliderlessMeshes with a material clone per geometry.
 */
public class ZenratiaGeometryFactory implements GeometryFactory {

    static Logger log = LoggerFactory.getLogger(ZenratiaGeometryFactory.class);

    /** User data key marking what a call generated: "blocks" or "fluid". */
    public static final String GENERATED_KEY = "zenratia.generated";
    public static final String FLUID_MATERIAL = "water";

    /**
     * Surface height of a fluid cell with no fluid above it, so open water sits below the top of
     * the cell.
     */
    private static final float FLUID_TOP = 0.875f;

    // Unit cube corners of each MaskUtils side, counter-clockwise seen from outside
    private static final int[][][] CORNERS = {
        { {1,0,0}, {0,0,0}, {0,1,0}, {1,1,0} },   // north -z
        { {0,0,1}, {1,0,1}, {1,1,1}, {0,1,1} },   // south +z
        { {1,0,1}, {1,0,0}, {1,1,0}, {1,1,1} },   // east +x
        { {0,0,0}, {0,0,1}, {0,1,1}, {0,1,0} },   // west -x
        { {0,1,1}, {1,1,1}, {1,1,0}, {0,1,0} },   // up +y
        { {0,0,0}, {1,0,0}, {1,0,1}, {0,0,1} }    // down -y
    };

    /**
     * When true, meshes are ColliderlessMesh and each geometry gets its own material clone;
     * otherwise all geometries share the map's material instance.
     */
    private final boolean modelGeometry;
    private final Map<String, Material> materials;
    /**
     * A concurrent set, so repeated or parallel generation warns about a missing material only
     * once per name.
     */
    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    public ZenratiaGeometryFactory( boolean modelGeometry, Map<String, Material> materials ) {
        this.modelGeometry = modelGeometry;
        // A null map is treated as empty, so every builder is then skipped with a warning.
        this.materials = materials == null ? Collections.emptyMap() : materials;
    }

    @Override
    public Node generateBlocks( Node target, CellArray cells, CellData lights, boolean smoothLighting ) {
        // Removes only block geometry, leaving fluid geometry on the same node in place.
        clear(target, "blocks");
        // LinkedHashMap keeps geometries attached in the order their materials were first seen.
        Map<String, MeshBuilder> builders = new LinkedHashMap<>();
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int value = cells.getCell(x, y, z);
                    int type = MaskUtils.getType(value);
                    // Type 0 is skipped without a lookup; a type missing from the index also
                    // yields null and is skipped.
                    BlockType bt = type == 0 ? null : BlockTypeIndex.get(type);
                    if( bt == null ) {
                        continue;
                    }
                    boolean plant = "plant".equals(bt.getShape());
                    // Plants and solid blocks of the same material get different keys, and so
                    // separate builders and geometries.
                    String name = plant
                            ? "mesh:MaterialType{name=" + bt.getMaterialName() + ", layer=9, geomReqs=[Sizes]}:Points"
                            : "mesh:MaterialType{name=" + bt.getMaterialName() + "}:Triangles";
                    // The builder is keyed by the full name but records only the material name,
                    // which attach uses for the material lookup.
                    MeshBuilder mb = builders.computeIfAbsent(name, k -> new MeshBuilder(bt.getMaterialName()));
                    if( plant ) {
                        // Plants ignore the side mask and their neighbors and take only their own
                        // cell's light.
                        mb.addPlant(x, y, z, lights.getCell(x, y, z, 0));
                        continue;
                    }
                    float top = "slab".equals(bt.getShape()) ? 0.5f : 1f;
                    for( int side = 0; side < 6; side++ ) {
                        if( !MaskUtils.isSideVisible(value, side) ) {
                            continue;
                        }
                        int[] d = MaskUtils.SIDE_DIRS[side];
                        // The 0 default is used for a neighbor outside the array; whether that
                        // counts as opaque is decided by BlockTypeIndex.
                        int neighbor = MaskUtils.getType(cells.getCell(x + d[0], y + d[1], z + d[2], 0));
                        // A slab's top face sits at half height, so it is drawn even under an
                        // opaque block.
                        boolean open = side == MaskUtils.UP && top < 1;
                        // Faces against an opaque neighbor are culled, as are faces between two
                        // cells of the same transparent type, so a mass of one transparent type
                        // shows only its outer faces.
                        if( !open && (BlockTypeIndex.isOpaque(neighbor) || (neighbor == type && bt.isTransparent())) ) {
                            continue;
                        }
                        mb.addFace(x, y, z, side, top, lights, smoothLighting);
                    }
                }
            }
        }
        attach(target, builders, "blocks");
        return target;
    }

    @Override
    public Node generateFluid( Node target, CellArray fluidCells, CellArray blockCells, CellData lights,
                               boolean smoothLighting ) {
        clear(target, "fluid");
        MeshBuilder mb = new MeshBuilder(FLUID_MATERIAL);
        for( int y = 0; y < fluidCells.getSizeY(); y++ ) {
            for( int z = 0; z < fluidCells.getSizeZ(); z++ ) {
                for( int x = 0; x < fluidCells.getSizeX(); x++ ) {
                    // Any nonzero value counts as fluid; the value itself does not affect the
                    // height.
                    if( fluidCells.getCell(x, y, z) == 0 ) {
                        continue;
                    }
                    // Example: a fluid cell with fluid directly above gets full-height faces so
                    // the column joins up, while the topmost fluid cell gets 0.875.
                    float top = fluidCells.getCell(x, y + 1, z, 0) != 0 ? 1f : FLUID_TOP;
                    for( int side = 0; side < 6; side++ ) {
                        int[] d = MaskUtils.SIDE_DIRS[side];
                        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                        // Faces next to other fluid or next to an opaque block in the block array
                        // are skipped, so only faces toward air or non-opaque blocks remain.
                        if( fluidCells.getCell(nx, ny, nz, 0) != 0
                            || BlockTypeIndex.isOpaque(MaskUtils.getType(blockCells.getCell(nx, ny, nz, 0))) ) {
                            continue;
                        }
                        mb.addFace(x, y, z, side, top, lights, smoothLighting);
                    }
                }
            }
        }
        // A single fixed key, so all the fluid of one call forms one geometry.
        attach(target, Collections.singletonMap("fluid:" + FLUID_MATERIAL, mb), "fluid");
        return target;
    }

    protected void clear( Node target, String kind ) {
        // Iterates over a copy because children are removed during the loop.
        for( Spatial child : target.getChildren().toArray(new Spatial[0]) ) {
            if( kind.equals(child.getUserData(GENERATED_KEY)) ) {
                child.removeFromParent();
            }
        }
    }

    protected void attach( Node target, Map<String, MeshBuilder> builders, String kind ) {
        for( Map.Entry<String, MeshBuilder> e : builders.entrySet() ) {
            MeshBuilder mb = e.getValue();
            // An empty builder, such as a material whose faces were all culled, produces no
            // geometry.
            if( mb.quads == 0 ) {
                continue;
            }
            Material mat = materials.get(mb.material);
            if( mat == null ) {
                if( missing.add(mb.material) ) {
                    log.warn("No material for:" + mb.material);
                }
                continue;
            }
            Geometry geom = new Geometry(e.getKey(), mb.build());
            geom.setMaterial(modelGeometry ? mat.clone() : mat);
            geom.setUserData(GENERATED_KEY, kind);
            // Materials with any blend mode go into the transparent bucket, which jME sorts back
            // to front after opaque geometry.
            if( mat.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off ) {
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            }
            target.attachChild(geom);
        }
    }

    /**
     *  Light from 0-15 levels to 0-1 color channels: local light in RGB, sun in A, as
     *  ModelViewState relights models.  The block material lights with the brighter of the two.
     */
    protected static void toColor( int light, float[] store ) {
        // Example: a red level of 15 becomes 1.0 and a level of 6 becomes 0.4.
        store[0] = LightUtils.red(light) / 15f;
        store[1] = LightUtils.green(light) / 15f;
        store[2] = LightUtils.blue(light) / 15f;
        store[3] = LightUtils.sun(light) / 15f;
    }

    /**
     *  Collects the quads of one material.
     */
    protected class MeshBuilder {
        final String material;
        int quads;
        /**
         * Initial room for 4 quads: 16 vertices of 3 floats for positions and normals, and of 4
         * floats for colors.
         */
        float[] pos = new float[48];
        float[] normals = new float[48];
        float[] colors = new float[64];
        /**
         * Scratch array overwritten by every toColor call; flatColor returns a copy so that later
         * calls do not change colors already handed out.
         */
        private final float[] color = new float[4];

        MeshBuilder( String material ) {
            this.material = material;
        }

        void addFace( int x, int y, int z, int side, float top, CellData lights, boolean smooth ) {
            int[] d = MaskUtils.SIDE_DIRS[side];
            // The face's own cell light is the fallback for any front cell outside the light data.
            int own = lights.getCell(x, y, z, 0);
            int fx = x + d[0], fy = y + d[1], fz = z + d[2];
            // Flat lighting uses only the single cell in front of the face.
            int flat = lights.getCell(fx, fy, fz, own);
            float[][] v = new float[4][];
            float[][] c = new float[4][];
            for( int i = 0; i < 4; i++ ) {
                int[] corner = CORNERS[side][i];
                // Only the corner's y is scaled by top, so side faces of slabs and fluid become
                // shorter and an up face moves down to y + top.
                v[i] = new float[] { x + corner[0], y + corner[1] * top, z + corner[2] };
                c[i] = smooth ? smoothColor(fx, fy, fz, d, corner, lights, own) : flatColor(flat);
            }
            addQuad(v, c, d);
        }

        private float[] flatColor( int light ) {
            toColor(light, color);
            return color.clone();
        }

        /**
         *  Averages the four front cells that share the corner.
         */
        private float[] smoothColor( int fx, int fy, int fz, int[] d, int[] corner, CellData lights, int own ) {
            float[] sum = new float[4];
            int[] off = new int[3];
            // The two axes across the face: y and z for an x face, x and y for a z face, and x and
            // z for a y face.
            int axisA = d[0] != 0 ? 1 : 0;
            int axisB = d[2] != 0 ? 1 : 2;
            // Corner coordinates are 0 or 1, so each axis spans offsets corner-1 to corner.
            // Example: up face, corner {1,1,0}: x offsets 0..1 and z offsets -1..0 cover the four
            // front cells touching that corner.
            for( int a = corner[axisA] - 1; a <= corner[axisA]; a++ ) {
                for( int b = corner[axisB] - 1; b <= corner[axisB]; b++ ) {
                    off[0] = off[1] = off[2] = 0;
                    off[axisA] = a;
                    off[axisB] = b;
                    toColor(lights.getCell(fx + off[0], fy + off[1], fz + off[2], own), color);
                    for( int i = 0; i < 4; i++ ) {
                        // Each sample weighs a quarter, so four equal lights return that same
                        // light.
                        sum[i] += color[i] * 0.25f;
                    }
                }
            }
            return sum;
        }

        /**
         *  Two crossed quads, each drawn from both sides.
         */
        void addPlant( int x, int y, int z, int light ) {
            float[] col = flatColor(light);
            float[][] c = { col, col, col, col };
            // Quad a runs diagonally from (x,z) to (x+1,z+1) and quad b from (x+1,z) to (x,z+1),
            // both spanning the full cell height.
            float[][] a = { {x, y, z}, {x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x, y + 1, z} };
            float[][] b = { {x + 1, y, z}, {x, y, z + 1}, {x, y + 1, z + 1}, {x + 1, y + 1, z} };
            int[] up = { 0, 1, 0 };
            for( float[][] q : new float[][][] { a, b } ) {
                addQuad(q, c, up);
                // Swapping the vertex pairs reverses the winding, which adds a back face so the
                // plant shows from both sides; every plant normal points up.
                addQuad(new float[][] { q[1], q[0], q[3], q[2] }, c, up);
            }
        }

        private void addQuad( float[][] v, float[][] c, int[] normal ) {
            // Each quad uses 16 color floats and 12 position or normal floats; the three arrays
            // double together, which keeps that 3:4 ratio, so checking colors alone is enough.
            if( (quads + 1) * 16 > colors.length ) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            for( int i = 0; i < 4; i++ ) {
                // Example: quad 2, vertex 1 writes positions from index (2*4+1)*3 = 27 and colors
                // from 36.
                int p = (quads * 4 + i) * 3;
                int q = (quads * 4 + i) * 4;
                for( int k = 0; k < 3; k++ ) {
                    pos[p + k] = v[i][k];
                    normals[p + k] = normal[k];
                }
                System.arraycopy(c[i], 0, colors, q, 4);
            }
            quads++;
        }

        Mesh build() {
            Mesh mesh = modelGeometry ? new ColliderlessMesh() : new Mesh();
            int verts = quads * 4;
            float[] tex = new float[verts * 2];
            int[] index = new int[quads * 6];
            for( int i = 0; i < quads; i++ ) {
                // Every quad maps its four vertices onto the full 0-1 texture square in corner
                // order.
                System.arraycopy(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, 0, tex, i * 8, 8);
                int base = i * 4;
                // Two triangles per quad, 0-1-2 and 0-2-3, follow the counter-clockwise corner
                // order.
                System.arraycopy(new int[] { base, base + 1, base + 2, base, base + 2, base + 3 }, 0, index, i * 6, 6);
            }
            // Trimmed to the used length, since the arrays keep spare capacity after doubling.
            mesh.setBuffer(Type.Position, 3, BufferUtils.createFloatBuffer(Arrays.copyOf(pos, verts * 3)));
            mesh.setBuffer(Type.Normal, 3, BufferUtils.createFloatBuffer(Arrays.copyOf(normals, verts * 3)));
            mesh.setBuffer(Type.Color, 4, BufferUtils.createFloatBuffer(Arrays.copyOf(colors, verts * 4)));
            mesh.setBuffer(Type.TexCoord, 2, BufferUtils.createFloatBuffer(tex));
            mesh.setBuffer(Type.Index, 3, BufferUtils.createIntBuffer(index));
            mesh.updateBound();
            mesh.updateCounts();
            return mesh;
        }
    }
}
