package zenratia.client.view;

import com.google.common.base.MoreObjects;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes a model as passed to the ModelViewListener instances.
 */
public class ModelInfo {

    static Logger log = LoggerFactory.getLogger(ModelInfo.class);

    // The entity that originally created the model
    public final EntityId entityId;

    // The shape info from which the following data was derived.
    // Treat this as read-only.  If it changes the updateShapeInfo() method will return
    // true.
    public ShapeInfo shapeInfo;

    // The parsed out shape name.
    public ShapeName shapeName;

    // Shape as a parsed out MBlockShape (instead of the generic Shape class)
    public MBlockShape shape;

    // Mass info
    public Mass mass;

    // The root of our Model hierarchy (or a root for children of it)
    public Spatial spatial;

    /**
     * All shape and model fields stay null until they are set.
     */
    public ModelInfo( EntityId entityId ) {
        this.entityId = entityId;
    }

    /**
     *  Updates the shape info and related fields and returns true if the shapeInfo
     *  had changed, otherwise returns false.
     */
    public boolean updateShapeInfo( ShapeInfo shapeInfo, EntityData ed ) {

        // Returns false for an equal ShapeInfo, so the name is not parsed again. A null argument
        // only passes here when the stored one is also null; otherwise parsing it would fail.
        if( Objects.equals(this.shapeInfo, shapeInfo) ) {
            return false;
        }

        this.shapeInfo = shapeInfo;

        // Only the name is derived here; shape, mass and spatial are left for callers to set.
        this.shapeName = ShapeName.parse(shapeInfo.getShapeName(ed));

        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityId", entityId)
                .add("shapeInfo", shapeInfo)
                .add("shapeName", shapeName)
                .add("shape", shape)
                .add("mass", mass)
                .add("spatial", spatial)
                .toString();
    }
}
