package zenratia.assembly;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The shape of an assembly design: its subassembly tree built into groups and cell array
 *  parts, with a controller for each joint's group.
 */
public class AssemblyShape extends MBlockShape {

    static Logger log = LoggerFactory.getLogger(AssemblyShape.class);

    private final List<PartJointController> joints;

    public AssemblyShape( Part part, List<PartJointController> joints ) {
        super(part);
        // Copied, so later changes to the caller's list do not reach this shape.
        this.joints = Collections.unmodifiableList(new ArrayList<>(joints));
    }

    /**
     *  Builds the shape of a design.  Parts take their cells from the loader by shape name;
     *  parts whose cells it cannot give (null) are left out.
     */
    public static AssemblyShape create( Subassembly root, Function<ShapeName, CellArray> cellLoader ) {
        List<PartJointController> joints = new ArrayList<>();
        // Null only when the root is a leaf part whose cells the loader cannot give; an empty
        // group then stands in, so the shape always has a part.
        Part part = createPart(root, cellLoader, joints);
        if( part == null ) {
            part = new Group(root.getName());
        }
        return new AssemblyShape(part, joints);
    }

    private static Part createPart( Subassembly sub, Function<ShapeName, CellArray> cellLoader,
                                    List<PartJointController> joints ) {
        Part cellPart = null;
        ShapeName shape = sub.getShapeName();
        if( shape != null ) {
            CellArray cells = cellLoader.apply(shape);
            if( cells == null ) {
                log.warn("No cells for part:" + sub.getName() + " shape:" + shape);
            } else {
                // The scale applies to this part's own cells only, never to the children's parts.
                cellPart = new CellArrayPart(shape.getFullName(), cells, sub.getScale());
            }
            // A joint always becomes a group, even without children, so its controller has a group
            // to move.
            if( !sub.hasChildren() && !(sub instanceof Joint) ) {
                if( cellPart != null ) {
                    place(cellPart, sub);
                }
                return cellPart;
            }
        }
        // A group, or a part with children: the part's cells sit at the group's origin
        Group group = new Group(sub.getName());
        // The cell part is left unplaced, at the group's origin; the sub's placement goes on the
        // group.
        if( cellPart != null ) {
            group.addChild(cellPart);
        }
        for( Subassembly child : sub ) {
            Part p = createPart(child, cellLoader, joints);
            if( p != null ) {
                group.addChild(p);
            }
        }
        place(group, sub);
        if( sub instanceof Joint ) {
            // Added after the children are built, so nested joints come before their parents in
            // the list.
            joints.add(new PartJointController((Joint)sub, group));
        }
        return group;
    }

    private static void place( Part part, Subassembly sub ) {
        // Cloned, so moving the built part never changes the design.
        part.setLocalPosition(sub.getLocation().clone());
        part.setLocalOrientation(sub.getOrientation().clone());
    }

    public List<PartJointController> getJoints() {
        return joints;
    }
}
