/*
 * Meshes small CellArrays through ZenratiaGeometryFactory and counts the resulting quads. This
 * checks face culling, the light carried in vertex colors, and that repeated generate calls
 * replace earlier output on the same node. The factory gets materials named grass, stone and
 * water, and each material used is expected to produce one Geometry under the target node.
 */
package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer.Type;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ZenratiaGeometryFactoryTest {

    /**
     * Block type ids written into cells with MaskUtils.setSideMask. A grass block beside a stone
     * block gives two geometries.
     */
    private static final int GRASS = 1;
    private static final int STONE = 3;

    private ZenratiaGeometryFactory factory() {
        Map<String, Material> materials = new HashMap<>();
        for( String name : new String[] { "grass", "stone", "water" } ) {
            Material m = new Material();
            m.setName(name);
            materials.put(name, m);
        }
        // Each call builds a new factory with its own material map, so no state carries between
        // the checks that use it.
        return new ZenratiaGeometryFactory(false, materials);
    }

    private static int quads( Node node ) {
        int count = 0;
        for( Spatial s : node.getChildren() ) {
            if( s instanceof Geometry ) {
                // Each quad face is two triangles, so triangles / 2 gives the face count. Children
                // that are not Geometry are skipped.
                count += ((Geometry)s).getMesh().getTriangleCount() / 2;
            }
        }
        return count;
    }

    @Test
    public void facesOnlyWhereSolidMeetsEmpty() {
        CellArray cells = new CellArray(4);
        // An array with no cells set gives no faces.
        assertEquals(0, quads(factory().generateBlocks(new Node(), cells, new ConstantCellData(LightUtils.DIRECT_SUN), false)));

        // One block with all sides flagged: 6 faces
        cells.setCell(1, 1, 1, MaskUtils.setSideMask(STONE, 63));
        // 63 has the low six bits set, one per side, so all six faces of the lone block are drawn.
        assertEquals(6, quads(factory().generateBlocks(new Node(), cells, new ConstantCellData(LightUtils.DIRECT_SUN), false)));

        // A neighbor hides the shared face on both blocks, even with stale side masks
        cells.setCell(2, 1, 1, MaskUtils.setSideMask(GRASS, 63));
        Node node = factory().generateBlocks(new Node(), cells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        // Two cubes have 12 faces, and the shared face is dropped on both, giving 12 - 2 = 10.
        assertEquals(10, quads(node));
        assertEquals(2, node.getQuantity(), "one geometry per material");

        // Sides the mask marks hidden (covered beyond the array) are not drawn
        cells.clear();
        cells.setCell(0, 0, 0, MaskUtils.setSideMask(STONE, 1 << MaskUtils.UP));
        // Only the UP bit is set, so only the top face is drawn, even though the cell sits at the
        // array corner with nothing around it. A light value of 0 does not suppress faces.
        assertEquals(1, quads(factory().generateBlocks(new Node(), cells, new ConstantCellData(0), false)));
    }

    @Test
    public void vertexColorsCarryLocalLightInRgbAndSunInAlpha() {
        // As ModelViewState relights models, so blocks and models share one block material
        CellArray cells = new CellArray(2);
        cells.setCell(0, 0, 0, MaskUtils.setSideMask(STONE, 63));
        // The expected color components equal the four toLight arguments each divided by 15: 3/15
        // = 0.2, 6/15 = 0.4, 9/15 = 0.6 and 12/15 = 0.8.
        Node node = factory().generateBlocks(new Node(), cells, new ConstantCellData(LightUtils.toLight(3, 6, 9, 12)), false);
        // Reads the first vertex's RGBA from the color buffer of the node's first child geometry.
        FloatBuffer colors = (FloatBuffer)((Geometry)node.getChild(0)).getMesh().getBuffer(Type.Color).getData();
        assertArrayEquals(new float[] { 0.2f, 0.4f, 0.6f, 0.8f }, new float[] { colors.get(0), colors.get(1), colors.get(2), colors.get(3) }, 1e-6f);
    }

    @Test
    public void eachCallReplacesTheLast() {
        ZenratiaGeometryFactory f = factory();
        CellArray cells = new CellArray(2);
        cells.setCell(0, 0, 0, MaskUtils.setSideMask(STONE, 63));
        CellArray fluid = new CellArray(2);
        // Fluid cell at x = 1, beside the stone at x = 0.
        fluid.setCell(1, 0, 0, 1);
        Node node = new Node();
        f.generateBlocks(node, cells, new ConstantCellData(LightUtils.DIRECT_SUN), false);
        f.generateFluid(node, fluid, cells, new ConstantCellData(LightUtils.DIRECT_SUN), false);
        // This second block pass must replace the first block geometry rather than add another,
        // while the fluid geometry stays.
        f.generateBlocks(node, cells, new ConstantCellData(LightUtils.DIRECT_SUN), false);
        // 6 block faces, and 5 fluid faces (the one against the stone is hidden)
        assertEquals(11, quads(node));
        // One block geometry and one fluid geometry.
        assertEquals(2, node.getQuantity());
    }
}
