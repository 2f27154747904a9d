/*
 * Checks a subassembly tree built by design() three ways: the byte protocol must give a deep copy,
 * the JSON file form must reload to the same bytes, and a joint driven through MixControl must
 * ease between its resting and target locations over its duration. design() is called afresh
 * wherever an untouched tree is needed. Trees are compared through SubassemblyProtocol.toBytes, so
 * one array comparison covers every node.
 */
package zenratia.assembly;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.scene.Node;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.assembly.io.SubassemblyJson;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.shape.ShapeName;

public class SubassemblyTest {

    /**
     * Builds a base with two children: a scaled, offset frame whose name holds quotes, and a hinge
     * joint with a door child. The hinge rests at z 3 and targets z 5 over 2 seconds, the numbers
     * the joint test relies on.
     */
    static Subassembly design() {
        Subassembly base = new Subassembly("base", null);
        Subassembly frame = new Subassembly("Frame \"a\"", ShapeName.parse("c_42.ca"));
        frame.setScale(0.25);
        frame.getLocation().set(-0.5, 0, 0.75);
        base.addChild(frame);
        Joint hinge = new Joint("Hinge");
        hinge.setRestingState(new TargetName("Close", "Closed"));
        hinge.setTargetState(new TargetName("Open"));
        hinge.getLocation().set(1, 2, 3);
        hinge.getTargetLocation().set(1, 2, 5);
        hinge.getTargetOrientation().fromAngles(0, Math.PI / 2, 0);
        hinge.setDuration(2);
        hinge.addChild(new Subassembly("Door", ShapeName.parse("/Models/objects/wood-door1.carved.blocks")));
        base.addChild(hinge);
        return base;
    }

    @Test
    public void bytesMakeADeepCopy() {
        Subassembly original = design();
        Subassembly copy = SubassemblyProtocol.fromBytes(SubassemblyProtocol.toBytes(original));
        assertNotSame(original, copy);
        Joint hinge = null;
        for( Subassembly child : copy ) {
            if( child instanceof Joint ) {
                hinge = (Joint)child;
            }
        }
        assertNotNull(hinge);
        // A target state made from the single name "Open" reads back equal to one with "Open" as
        // both parts.
        assertEquals(new TargetName("Open", "Open"), hinge.getTargetState());
        assertEquals(new Vec3d(1, 2, 5), hinge.getTargetLocation());
        assertEquals(2, hinge.getDuration());
        assertEquals(ShapeName.parse("/Models/objects/wood-door1.carved.blocks"), hinge.iterator().next().getShapeName());
        // Moving the copy's hinge must leave the original alone, so the original's bytes still
        // match those of a fresh design().
        hinge.getLocation().set(9, 9, 9);
        assertArrayEquals(SubassemblyProtocol.toBytes(design()), SubassemblyProtocol.toBytes(original));
    }

    @Test
    public void jsonRoundTrip( @TempDir Path dir ) throws Exception {
        File file = dir.resolve("x.assembly").toFile();
        SubassemblyJson.store(design(), file);
        Subassembly loaded = SubassemblyJson.load(file);
        assertArrayEquals(SubassemblyProtocol.toBytes(design()), SubassemblyProtocol.toBytes(loaded));
    }

    @Test
    public void jointsMoveOverTheirDuration() {
        // Each shape name is resolved to a new CellArray(2).
        AssemblyShape shape = AssemblyShape.create(design(), name -> new CellArray(2));
        PartJointController controller = shape.getJoints().get(0);
        Joint hinge = controller.getJoint();
        assertEquals("Hinge", controller.getTarget().getName());

        Node node = new Node("hinge");
        MixControl mix = new MixControl();
        node.addControl(mix);
        mix.addJoint(hinge, node);
        mix.setMix("Open", 1);
        mix.update(1);      // half of the 2 s duration: eased half way
        // At 1 s of 2 s the hinge is at z 4, half way from its resting z of 3 to its target z of
        // 5.
        assertEquals(4, node.getLocalTranslation().z, 1e-5);
        // Running far past the duration leaves the node at the target z of 5 rather than
        // overshooting.
        mix.update(5);
        assertEquals(5, node.getLocalTranslation().z, 1e-5);
        mix.setMix("Close", 1);   // the resting verb moves it back
        // Two seconds, the full duration, take it all the way back to the resting z of 3.
        mix.update(2);
        assertEquals(3, node.getLocalTranslation().z, 1e-5);
    }
}
