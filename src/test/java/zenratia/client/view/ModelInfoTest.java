/*
 * Checks that ModelInfo.updateShapeInfo returns true and parses the shape name when it gets a
 * first or changed ShapeInfo, and returns false when it gets an equal one.
 */
package zenratia.client.view;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.ShapeInfo;
import org.junit.jupiter.api.Test;

/**
 *  ModelInfo.updateShapeInfo reports and parses only real shape changes.
 */
public class ModelInfoTest {

    @Test
    public void updateShapeInfoParsesOnlyChanges() {
        DefaultEntityData ed = new DefaultEntityData();
        ModelInfo info = new ModelInfo(new EntityId(1));
        assertTrue(info.updateShapeInfo(ShapeInfo.create("/Models/chest.blocks", 0.25, ed), ed));
        assertEquals("blocks", info.shapeName.getType());
        assertFalse(info.updateShapeInfo(ShapeInfo.create("/Models/chest.blocks", 0.25, ed), ed));
        // Same asset with only the scale changed from 0.25 to 0.5 is still expected to report a
        // change.
        assertTrue(info.updateShapeInfo(ShapeInfo.create("/Models/chest.blocks", 0.5, ed), ed));
    }
}
