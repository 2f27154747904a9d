package zenratia.client.ui.assembly;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.client.GameSessionState;
import zenratia.client.ui.EditorTestApp;
import zenratia.es.AssemblyBlueprintInfo;
import zenratia.net.BlueprintData;

/**
 *  Player menu → Workbench: a design with a blueprint part and a joint is built, saved, edited,
 *  exported, imported, copied and deleted against the stand-in server.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
public class WorkbenchJobTest {

    @TempDir
    Path temp;

    @Test
    public void designWithPartAndJointIsSavedEditedExportedCopiedAndDeleted() throws Exception {
        try( EditorTestApp t = new EditorTestApp(temp.toFile()) ) {
            CellArray cells = new CellArray(2, 1, 1);
            cells.setCell(0, 0, 0, 1);
            cells.setCell(1, 0, 0, 1);
            t.session().saveBlueprintData(new BlueprintData(null, "Lid", "Object", 0.25, new Vec3i(), cells, false));
            AssemblySelectorState selector = new AssemblySelectorState();
            AssemblyEditorState editor = new AssemblyEditorState();
            t.attach(selector, editor);
            t.call(() -> { selector.setEnabled(true); return null; });
            ListBox<?> designs = EditorTestApp.field(selector, "designList");
            ListBox<?> groups = EditorTestApp.field(editor, "groups");
            ListBox<?> blueprints = EditorTestApp.field(editor, "blueprints");
            EntityData ed = t.call(() -> t.app.getStateManager().getState(GameSessionState.class).getEntityData());

            // New: a joint (a second one of the same name is refused), then the blueprint as a
            // part moved by that joint
            t.call(() -> {
                selector.newDesign();
                assertTrue(editor.isEnabled());
                editor.addJoint(new Joint("Lid Joint"));
                editor.addJoint(new Joint("Lid Joint"));
                assertNotNull(t.app.getStateManager().getState(OptionPanelState.class).getCurrent());
                return null;
            });
            t.waitFor(() -> blueprints.getModel().size() == 1 && groups.getModel().size() == 2);
            t.call(() -> {
                groups.getSelectionModel().setSelection(1);
                editor.addPart();
                blueprints.getSelectionModel().setSelection(0);
                editor.selectBlueprint();
                return null;
            });
            t.call(() -> {
                Joint joint = editor.findJoint("Lid Joint");
                Subassembly part = joint.iterator().next();
                assertTrue(part.getShapeName().getFullName().endsWith(".ca"), part.getShapeName().toString());
                part.setScale(0.125);
                joint.getTargetLocation().set(new Vec3d(0, 1, 0));
                editor.setMix("Open", 1);
                editor.save();
                return null;
            });
            t.waitFor(() -> designs.getModel().size() == 1);
            EntityId id = ed.findEntity(Filters.fieldEquals(AssemblyBlueprintInfo.class, "name", "New Design"), AssemblyBlueprintInfo.class);
            assertNotNull(id);

            // Edit: the stored tree comes back from the server; export and import it
            File exported = new File("assemblies", "New Design-Object.assembly");
            try {
                t.call(() -> { designs.getSelectionModel().setSelection(0); return null; });
                t.call(() -> {
                    selector.editDesign();
                    assertEquals(0.125, editor.findJoint("Lid Joint").iterator().next().getScale(), 1e-9);
                    assertEquals(1, editor.findJoint("Lid Joint").getTargetLocation().y, 1e-9);
                    editor.exportCurrent();
                    return null;
                });
                assertTrue(exported.exists());
                t.call(() -> {
                    editor.importFile(exported);
                    Subassembly part = editor.findJoint("Lid Joint").iterator().next();
                    // The part's exported block file became a new blueprint of the player's
                    assertTrue(part.getShapeName().getFullName().endsWith(".ca"), part.getShapeName().toString());
                    editor.save();
                    return null;
                });
            } finally {
                File[] files = new File("assemblies").listFiles();
                for( int i = 0; files != null && i < files.length; i++ ) {
                    files[i].delete();
                }
                new File("assemblies").delete();
            }

            // Copy, then delete the copy after asking
            t.call(() -> { selector.copyDesign(); editor.save(); return null; });
            t.waitFor(() -> designs.getModel().size() == 2);
            t.call(() -> { designs.getSelectionModel().setSelection(1); return null; });
            t.call(() -> {
                assertEquals("New Design Copy", String.valueOf(designs.getSelectedItem()));
                selector.deleteDesign();
                selector.doDelete();
                return null;
            });
            t.waitFor(() -> designs.getModel().size() == 1);
        }
    }
}
