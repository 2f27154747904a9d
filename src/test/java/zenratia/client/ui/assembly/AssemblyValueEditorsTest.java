/*
 * Checks that Vec3dEditor, QuatdEditor and SubassemblyEditor write spinner changes into the object
 * they were given, keep their spinners when the same object is set again, and let go of the object
 * when set to null. A headless SimpleApplication is started once for the class so GuiGlobals is
 * ready before any editor is built, and stopped after the last test. Spinner models come from
 * Vec3dEditor.createModel, and a spinner change reaches the object only when the test calls
 * updateLogicalState.
 */
package zenratia.client.ui.assembly;

import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.assembly.Subassembly;

/**
 *  Vec3dEditor, QuatdEditor and SubassemblyEditor keep the edited object in step with their spinners.
 */
public class AssemblyValueEditorsTest {

    /**
     * Shared by all tests; set up in startGui and stopped in stopGui.
     */
    private static SimpleApplication app;

    /** The GUI elements need the toolkit's globals (fonts, styles), so a headless app runs. */
    @BeforeAll
    public static void startGui() throws InterruptedException {
        // Lets the test thread wait until simpleInitApp has run.
        CountDownLatch ready = new CountDownLatch(1);
        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
                ready.countDown();
            }
        };
        AppSettings settings = new AppSettings(true);
        // With no audio renderer the headless app needs no audio device.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        // Keeps the settings dialog from showing before start.
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // Setup fails after 30 seconds instead of hanging if the app never initialises.
        assertTrue(ready.await(30, TimeUnit.SECONDS));
    }

    @AfterAll
    public static void stopGui() {
        app.stop();
    }

    @Test
    public void vec3dSpinnerChangeWritesIntoTheSharedObject() {
        SequenceModel<Double> x = Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0);
        SequenceModel<Double> y = Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0);
        SequenceModel<Double> z = Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0);
        Vec3dEditor editor = new Vec3dEditor(x, y, z, "%.3f", 50, 2);
        Vec3d v = new Vec3d(0.25, 0.5, -0.75);
        // Setting the object loads its components into the spinner models, so y reads 0.5.
        editor.setObject(v);
        assertEquals(0.5, y.getObject(), 1e-9);

        // The first update writes the values just set back unchanged
        editor.updateLogicalState(0);
        assertEquals(0.25, v.x, 1e-9);
        assertEquals(-0.75, v.z, 1e-9);

        // The reference is taken after that first write, so its update below reports only the
        // spinner change.
        VersionedReference<Vec3d> ref = editor.createReference();

        y.setObject(0.125);
        editor.updateLogicalState(0);
        // The change goes into the same Vec3d, so every holder of v sees it.
        assertSame(v, editor.getObject());
        assertEquals(0.125, v.y, 1e-9);
        // The editor's version moved, so listeners on the reference see a change.
        assertTrue(ref.update());
    }

    @Test
    public void vec3dSameInstanceKeepsSpinners() {
        SequenceModel<Double> x = Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0);
        Vec3dEditor editor = new Vec3dEditor(x, Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0),
                                             Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0), "%.3f", 50, 2);
        Vec3d v = new Vec3d(0.25, 0, 0);
        editor.setObject(v);
        v.x = 0.5;
        // Setting the same instance again keeps the spinner at 0.25 although v.x is now 0.5.
        editor.setObject(v);
        assertEquals(0.25, x.getObject(), 1e-9);
    }

    @Test
    public void vec3dEditorClearedToNullLetsGoOfTheVector() {
        Vec3d v = new Vec3d(0.25, 0, 0);
        SequenceModel<Double> x = Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0);
        Vec3dEditor editor = new Vec3dEditor(x, Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0),
                                             Vec3dEditor.createModel(-1, 1, 0.005, 0.001, 0), "%.3f", 50, 2);
        editor.setObject(v);
        // After clearing to null, spinner changes must not reach the old vector.
        editor.setObject(null);
        x.setObject(0.5);
        editor.updateLogicalState(0);
        assertNull(editor.getObject());
        assertEquals(0.25, v.x, 1e-9);
    }

    @Test
    public void subassemblyEditorClearedToNullLetsGoOfThePart() {
        SubassemblyEditor editor = new SubassemblyEditor();
        // The reference is taken before any part is set.
        VersionedReference<Subassembly> ref = editor.createReference();
        editor.setSubassembly(new Subassembly("part", null));
        assertTrue(ref.update());
        editor.setSubassembly(null);
        // Clearing to null also counts as a change, and the reference then holds null.
        assertTrue(ref.update());
        assertNull(ref.get());
    }

    @Test
    public void quatdSpinnersShowDegreesAndRebuildTheRotation() {
        SequenceModel<Double> yaw = Vec3dEditor.createModel(-180, 180, 0.5, 0.1, 0);
        SequenceModel<Double> pitch = Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0);
        SequenceModel<Double> roll = Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0);
        QuatdEditor editor = new QuatdEditor(yaw, pitch, roll, "%.1f", 50);
        // fromAngles(-20°, 30°, 0) puts 30° on the angle shown as yaw and -20° on the one shown as
        // pitch, which appears as 20.
        Quatd q = new Quatd().fromAngles(Math.toRadians(-20), Math.toRadians(30), 0);
        editor.setObject(q);
        assertEquals(30, yaw.getObject(), 1e-6);
        assertEquals(20, pitch.getObject(), 1e-6, "pitch is shown with its sign flipped");

        yaw.setObject(45.0);
        // Yaw 45 is rebuilt with the shown pitch of 20 flipped back to -20°, so the result must
        // equal fromAngles(-20°, 45°, 0).
        editor.updateLogicalState(0);
        Quatd expected = new Quatd().fromAngles(Math.toRadians(-20), Math.toRadians(45), 0);
        // The new rotation is written into the same Quatd rather than a new one.
        assertSame(q, editor.getObject());
        assertEquals(expected.x, q.x, 1e-9);
        assertEquals(expected.y, q.y, 1e-9);
        assertEquals(expected.z, q.z, 1e-9);
        assertEquals(expected.w, q.w, 1e-9);
    }
}
