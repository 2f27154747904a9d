/*
 * Builds the jME3 scene graph for an entity's model by walking its part tree. Cell-array parts
 * become block geometry nodes, carved when their names say so, and group parts become nodes that
 * hold their children's spatials. For assembly shapes, createModel first maps each joint
 * controller's target part to its joint. The recursion then registers each group found in that map
 * with one shared MixControl, which is attached to the root after the tree is built. Every node is
 * tagged with the entity id under "oid" and placed at its part's local position and orientation.
 */
package zenratia.client.view;

import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.Part;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import zenratia.assembly.AssemblyShape;
import zenratia.assembly.Joint;
import zenratia.assembly.MixControl;
import zenratia.assembly.PartJointController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to create the source spatial models for entities.  Uses
 *  the GeometryFactory to convert model shapes to jME3 geometry and
 *  then adds code to handle carved shapes and articulated shapes.
 *
 */
public class SpatialFactory {

    static Logger log = LoggerFactory.getLogger(SpatialFactory.class);

    private GeometryFactory geomFactory;
    /**
     * Passed to GeomUtils.carve together with the part's scale.
     */
    private Predicate<Geometry> carveIncludes;
    /**
     * When set, marker boxes are added: pink 0.01 on cell parts, orange 0.1 on jointed groups and
     * green 0.02 on every group.
     */
    private boolean debugJoints = false;

    public SpatialFactory( GeometryFactory geomFactory, Predicate<Geometry> carveIncludes ) {
        this.geomFactory = geomFactory;
        this.carveIncludes = carveIncludes;
    }

    public Spatial createModel( ModelInfo info ) {
        if( log.isTraceEnabled() ) {
            log.trace("createModel(" + info.shapeName + ")");
        }
        log.info("createModel(" + info.shapeName + ")");
        MixControl mix = null;
        Map<Part, Joint> jointIndex = null;
        // mix and jointIndex stay null together for other shapes, and createGroupPart reads
        // jointIndex only when mix is set.
        if( info.shape instanceof AssemblyShape ) {
            mix = new MixControl();

            jointIndex = new HashMap<>();
            AssemblyShape shape = (AssemblyShape)info.shape;
            for( PartJointController controller : shape.getJoints() ) {
                jointIndex.put((Part)controller.getTarget(), controller.getJoint());
            }
        }

        Part part = info.shape.getPart();

        Spatial result = createPartSpatial(info, part, mix, jointIndex);

        // Attached only after the recursion, so every joint has already been registered.
        if( mix != null ) {
            result.addControl(mix);
        }

        return result;
    }

    protected Spatial createPartSpatial( ModelInfo info, Part part, MixControl mix, Map<Part, Joint> jointIndex ) {

        if( part instanceof CellArrayPart ) {
            return createCellArrayPart(info, (CellArrayPart)part);
        } else if( part instanceof Group ) {
            return createGroupPart(info, (Group)part, mix, jointIndex);
        }

        // Any part that is neither a cell array nor a group is rejected.
        throw new IllegalArgumentException("Unhandled part type:" + part);
    }

    /**
     * For example, c_door.ca and wall.carved.blocks are carved, door.ca without the c_ prefix is
     * not, and a null name is never carved.
     */
    protected boolean isCarved( Part part ) {
        // Carved parts are recognized by their naming conventions.
        String name = part.getName();
        if( name == null ) {
            return false;
        }
        if( name.endsWith(".ca") && name.startsWith("c_") ) {
            return true;
        }
        if( name.endsWith(".carved.blocks") ) {
            return true;
        }
        return false;
    }

    protected Spatial createCellArrayPart( ModelInfo info, CellArrayPart part ) {
        Node parts = new Node("parts:" + part.getName());

        // Add the cell geometry to the part
        geomFactory.generateBlocks(parts, part.getCells(), new ConstantCellData(LightUtils.DIRECT_SUN), true);

        // Carve it if necessary
        if( isCarved(part) ) {
            // Assumes uniform scaling.
            float scale = (float)part.getScale();
            // Carving receives the scale directly because the node's own scale is only set
            // afterwards.
            GeomUtils.carve(parts, scale, carveIncludes);
        }

        parts.setLocalScale((float)part.getScale());

        // Set the parts.getLocal so it doesn't show up at the origin
        parts.setLocalTranslation(part.getLocalPosition().toVector3f());
        parts.setLocalRotation(part.getLocalOrientation().toQuaternion());

        parts.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);

        // Each spatial carries the entity id under the key "oid".
        parts.setUserData("oid", info.entityId.getId());

        if( debugJoints ) {
            parts.attachChild(createBox(0.01f, ColorRGBA.Pink));
        }

        return parts;
    }

    protected Spatial createGroupPart( ModelInfo info, Group group, MixControl mix, Map<Part, Joint> jointIndex ) {

        Node node = new Node(group.getName());

        for( Part child : group.getChildren() ) {
            Spatial spatial = createPartSpatial(info, child, mix, jointIndex);
            node.attachChild(spatial);
        }

        // See if we have a joint for this group
        if( mix != null ) {
            // The lookup uses the group itself as the key, so only groups that are joint targets
            // get a joint.
            Joint joint = jointIndex.get(group);
            log.info("Found joint:" + joint);
            if( joint != null ) {
                // The transforms below take this _node_ in to model space.
                mix.addJoint(joint, node);
                if( debugJoints ) {
                    node.attachChild(createBox(0.1f, ColorRGBA.Orange));
                }
            }
        }

        // Set the node.getLocal so it doesn't show up at the origin
        node.setLocalTranslation(group.getLocalPosition().toVector3f());
        node.setLocalRotation(group.getLocalOrientation().toQuaternion());

        node.setUserData("oid", info.entityId.getId());

        if( debugJoints ) {
            node.attachChild(createBox(0.02f, ColorRGBA.Green));
        }

        return node;
    }

    /**
     * Debug marker: a wireframe box that extends size on each side of its origin. It is drawn
     * without a depth test in the translucent bucket, so it shows through the model.
     */
    protected Geometry createBox( float size, ColorRGBA color ) {
        log.info("createBox(" + size + ", " + color + ")");
        Box box = new Box(size, size, size);
        Geometry geom = new Geometry("box", box);
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setWireframe(true);
        geom.getMaterial().getAdditionalRenderState().setDepthTest(false);
        geom.setQueueBucket(RenderQueue.Bucket.Translucent);
        return geom;
    }

}
