/*
 * Builds a shape registry with ShapeRegistryBuilder.createRegistry, passing stub loaders, and
 * checks which kind of shape each name's type produces. The second argument is the cell-array
 * loader used for the carved .ca case, and the ids it receives are recorded.
 */
package zenratia.shape;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simsilica.crig.RigShape;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.MBlockShape;

import static org.junit.jupiter.api.Assertions.*;

public class ShapeRegistryBuilderTest {

    @Test
    public void carvedCellArrayLoadsByIdWithoutPrefix() {
        List<CellArrayId> asked = new ArrayList<>();
        CellArray cells = new CellArray(2);
        ShapeFactoryRegistry<MBlockShape> registry = ShapeRegistryBuilder.createRegistry(null,
                id -> { asked.add(id); return cells; }, id -> null);
        MBlockShape shape = registry.createShape("c_abc.ca", 0.25, null);
        // The c_ prefix and the .ca type are stripped, so "c_abc.ca" is requested as id "abc",
        // exactly once.
        assertEquals(List.of(CellArrayId.fromString("abc")), asked);
        CellArrayPart part = (CellArrayPart)shape.getPart();
        assertEquals("c_abc.ca", part.getName());
        // The part keeps the full shape name, the requested scale and the loaded cells themselves.
        assertEquals(0.25, part.getScale());
        assertSame(cells, part.getCells());
    }

    @Test
    public void gltfModelsAreRigShapesAndUnknownTypesFail() {
        ShapeFactoryRegistry<MBlockShape> registry = ShapeRegistryBuilder.createRegistry(null, id -> null, id -> null);
        // A .gltf name with add-ons attached still yields a RigShape.
        assertTrue(registry.createShape("Models/Characters/human.gltf&ffc080.sc", 1, null) instanceof RigShape);
        // A type with no matching factory throws rather than returning a shape.
        assertThrows(IllegalArgumentException.class, () -> registry.createShape("x.unknown", 1, null));
    }
}
