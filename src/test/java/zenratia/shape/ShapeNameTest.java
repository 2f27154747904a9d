/*
 * Checks ShapeName parsing. The text after the last dot is the type, and &-separated segments
 * after the base become add-ons that print back unchanged.
 */
package zenratia.shape;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Shape ids name model assets and carry appearance add-ons (decorators, model loading).
 */
public class ShapeNameTest {

    @Test
    public void parseSplitsTypeAtLastDot() {
        ShapeName carved = ShapeName.parse("/Models/objects/desk.carved.blocks");
        assertEquals("blocks", carved.getType());
        // The name keeps everything before the last dot, including the inner ".carved".
        assertEquals("/Models/objects/desk.carved", carved.getName());
        assertEquals("/Models/objects/desk.carved.blocks", carved.getFullName());

        ShapeName plain = ShapeName.parse("abc");
        // Without a dot there is no type, and the full name is the input as given.
        assertNull(plain.getType());
        assertEquals("abc", plain.getFullName());
    }

    @Test
    public void addOnsRoundTrip() {
        String id = "Models/Characters/human.gltf&c08060.sc&402010.hc&77.fab";
        ShapeName name = ShapeName.parse(id);
        assertEquals("Models/Characters/human.gltf", name.getFullName());
        assertEquals(Arrays.asList("sc", "hc", "fab"),
                     name.getAddOns().stream().map(ShapeName::getType).toList());
        assertEquals("c08060", name.getAddOns().get(0).getName());
        // toCompositeString joins the base and its add-ons back with & in their original order.
        assertEquals(id, name.toCompositeString());
    }
}
