/*
 * Builds models through SpatialFactory using a stub GeometryFactory that records each meshed
 * CellArray and attaches one box named "block". Tests can then check which cells were meshed and
 * what the factory did to the returned spatial. Each test wraps a Part in an MBlockShape on a
 * fresh ModelInfo for entity 42, then reads back scale, translation, user data and children.
 */
package zenratia.client.view;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 *  Rules of SpatialFactory: cell array parts are meshed, scaled, placed and carved by name;
 *  groups hold their children; other parts are refused.
 */
public class SpatialFactoryTest {

    /**
     * Filled by the stub in call order. JUnit makes a new test instance per test method, so each
     * test starts with an empty list.
     */
    private final List<CellArray> meshed = new ArrayList<>();

    private final GeometryFactory geomFactory = new GeometryFactory() {
        public Node generateBlocks( Node target, CellArray cells, CellData lights, boolean smooth ) {
            meshed.add(cells);
            // carved() looks for a child named "block", so this name must stay in step with that
            // lookup.
            target.attachChild(new Geometry("block", new Box(0.5f, 0.5f, 0.5f)));
            return target;
        }
        // No test here meshes fluid, so the stub leaves the target untouched.
        public Node generateFluid( Node target, CellArray fluid, CellArray blocks, CellData lights, boolean smooth ) {
            return target;
        }
    };

    private Spatial create( Part part ) {
        ModelInfo info = new ModelInfo(new EntityId(42));
        info.shape = new MBlockShape(part);
        // The second constructor argument is a filter that returns true for any geometry.
        return new SpatialFactory(geomFactory, (geom) -> true).createModel(info);
    }

    private static boolean carved( Spatial s ) {
        // Carving is detected only through the GeomUtils.CARVE_SCALE user data on the block child,
        // not through any change to the mesh.
        return ((Node)s).getChild("block").getUserData(GeomUtils.CARVE_SCALE) != null;
    }

    @Test
    public void cellArrayPartIsMeshedScaledAndPlaced() {
        CellArray cells = new CellArray(2);
        CellArrayPart part = new CellArrayPart("chest.blocks", cells, 0.25);
        part.setLocalPosition(new Vec3d(1, 2, 3));
        Spatial s = create(part);
        assertSame(cells, meshed.get(0));
        assertEquals(0.25f, s.getLocalScale().x, 1e-6);
        // The part's local position (1, 2, 3) becomes the spatial's translation, so y reads back
        // as 2.
        assertEquals(2f, s.getLocalTranslation().y, 1e-6);
        // The entity id 42 given in create() is stored as user data under "oid" as a Long.
        assertEquals(42L, (Long)s.getUserData("oid"));
    }

    @Test
    public void onlyCarvedNamesAreCarved() {
        // Going by these four cases, the c_ prefix marks carving only with the .ca type, and the
        // .carved infix marks it with .blocks. Either marker on the other type does not.
        assertTrue(carved(create(new CellArrayPart("c_table.ca", new CellArray(1), 0.25))));
        assertTrue(carved(create(new CellArrayPart("bench.carved.blocks", new CellArray(1), 0.25))));
        assertFalse(carved(create(new CellArrayPart("table.ca", new CellArray(1), 0.25))));
        assertFalse(carved(create(new CellArrayPart("c_table.blocks", new CellArray(1), 0.25))));
    }

    @Test
    public void groupHoldsItsChildrenAndOtherPartsFail() {
        Group group = new Group("body");
        group.addChild(new CellArrayPart("a.blocks", new CellArray(1), 1));
        group.addChild(new CellArrayPart("b.blocks", new CellArray(1), 1));
        Node node = (Node)create(group);
        assertEquals("body", node.getName());
        // One child per CellArrayPart, under a node that keeps the group's name.
        assertEquals(2, node.getQuantity());
        // An anonymous Part subclass is neither a cell array part nor a group, so createModel is
        // expected to refuse it.
        assertThrows(IllegalArgumentException.class, () -> create(new Part("odd", 1) {}));
    }
}
