/*
 * Checks two component rules: ClaimArea containment, which tests x and z and ignores y, and
 * CharacterRelationship.linkFilter, which matches one ordered pair of characters.
 */
package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Component rules the views rely on: claim areas (permissions), relationship lookups
 * (character names).
 */
public class ComponentRulesTest {

    @Test
    public void claimAreaCoversColumnsFromMinToBeforeMax() {
        // Min (10, 20) is inclusive and max (14, 26) is exclusive on x and z, so x spans 10..13
        // and z spans 20..25. The area is 4 * 6 = 24, and the y values 5 and 8 play no part.
        ClaimArea area = new ClaimArea(new Vec3i(10, 5, 20), new Vec3i(14, 8, 26));
        assertTrue(area.contains(new Vec3i(10, 100, 20)));
        assertTrue(area.contains(new Vec3i(13, -3, 25)));
        // x = 14 equals the exclusive max, so the point is outside.
        assertFalse(area.contains(new Vec3i(14, 6, 22)));
        // z = 19 is below the minimum z of 20.
        assertFalse(area.contains(new Vec3i(12, 6, 19)));
        assertEquals(24, area.getArea());
    }

    @Test
    public void linkFilterFindsRelationshipBetweenTwoCharacters() {
        EntityData ed = new DefaultEntityData();
        EntityId player = ed.createEntity();
        EntityId npc = ed.createEntity();
        EntityId other = ed.createEntity();
        // A relationship from player to a different character must not match the filter.
        ed.setComponent(ed.createEntity(), new CharacterRelationship(player, other, 1));
        EntityId link = ed.createEntity();
        ed.setComponent(link, new CharacterRelationship(player, npc, 2));

        assertEquals(link, ed.findEntity(CharacterRelationship.linkFilter(player, npc), CharacterRelationship.class));
        // Swapping the two arguments finds nothing, so the filter depends on argument order.
        assertNull(ed.findEntity(CharacterRelationship.linkFilter(npc, player), CharacterRelationship.class));
    }
}
