package zenratia.client.ui.assembly;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import com.google.common.collect.Multimap;
import com.jme3.input.KeyInput;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;
import zenratia.es.AssemblyBlueprintInfo;
import zenratia.net.BlueprintData;

/**
 *  Tab → Workbench: a design with a joint and a blueprint part moved by it is saved, edited,
 *  exported (X), imported (Ctrl+X), copied and deleted.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class WorkbenchJobTest {

    @Test
    public void designWithJointAndPartIsSavedEditedExportedImportedCopiedAndDeleted() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // A 2x1x1 array with both cells filled, saved before the workbench opens so "Select
        // Blueprint" lists it as its one entry.
        CellArray cells = new CellArray(2, 1, 1);
        cells.setCell(0, 0, 0, 1);
        cells.setCell(1, 0, 0, 1);
        game.session.getGameSession().saveBlueprintData(new BlueprintData(null, "Lid", "Object", 0.25, new Vec3i(), cells, false));
        // The state is read on the app thread, through call.
        AssemblyEditorState editor = game.call(() -> game.app.getStateManager().getState(AssemblyEditorState.class));
        game.key(KeyInput.KEY_TAB);
        game.click("Workbench");
        ListBox<?> designs = game.list("Your Designs:");

        // New: a joint named in its dialog, then the blueprint as a part of the joint's group
        game.click("New Design");
        game.click("Add Joint");
        game.call(() -> { game.find(TextField.class, f -> "Joint 1".equals(f.getText())).setText("Lid Joint"); return null; });
        game.click("Create");
        ListBox<?> groups = game.list("Part Groups");
        // Two groups: index 1 is the new joint's group, so the part added next is moved by the
        // joint.
        game.waitFor(() -> groups.getModel().size() == 2);
        game.call(() -> { groups.getSelectionModel().setSelection(1); return null; });
        game.click("Add Part");
        ListBox<?> blueprints = game.list("Select Blueprint");
        game.waitFor(() -> blueprints.getModel().size() == 1);
        game.call(() -> { blueprints.getSelectionModel().setSelection(0); return null; });
        game.click("Select");
        game.click("Save");
        game.waitFor(() -> designs.getModel().size() == 1);
        EntityData ed = game.session.getEntityData();
        assertNotNull(ed.findEntity(Filters.fieldEquals(AssemblyBlueprintInfo.class, "name", "New Design"), AssemblyBlueprintInfo.class));

        // Edit: the stored tree comes back from the server; export and import it
        game.call(() -> { designs.getSelectionModel().setSelection(0); return null; });
        game.click("Edit Design");
        // findJoint gives the joint's parts; the wait lasts until the server's tree holds the part
        // too.
        game.waitFor(() -> editor.findJoint("Lid Joint") != null && editor.findJoint("Lid Joint").iterator().hasNext());
        // Only the edited design's joint and part are indexed, not the new design's too
        Field groupIndex = AssemblyEditorState.class.getDeclaredField("groupIndex");
        groupIndex.setAccessible(true);
        // The private index is read on the app thread. Two entries means one joint and one part.
        assertEquals(2, (int)game.call(() -> ((Multimap<?, ?>)groupIndex.get(editor)).size()));
        File exported = new File("assemblies", "New Design-Object.assembly");
        try {
            game.key(KeyInput.KEY_X);
            assertTrue(exported.exists());
            // Only the open editor takes the key
            assertFalse(new File("blueprints").exists());
            // Left Control is held across the X press so it reads as Ctrl+X, then released so
            // later keys are not modified.
            game.press(KeyInput.KEY_LCONTROL, true);
            game.key(KeyInput.KEY_X);
            game.press(KeyInput.KEY_LCONTROL, false);
            ListBox<?> files = game.list("Assembly File Selector");
            // The folder holds only the file just exported, so it is the first entry.
            game.call(() -> { files.getSelectionModel().setSelection(0); return null; });
            game.click("Select");
            // The part's exported block file became a new blueprint of the player's
            game.waitFor(() -> editor.findJoint("Lid Joint").iterator().next().getShapeName().getFullName().endsWith(".ca"));
            game.click("Save");
        } finally {
            // The whole folder goes, even if an assertion fails, so later runs start without it.
            InGameHarness.deleteFolder("assemblies");
        }

        // Copy, then delete the copy after asking. In the copy a joint is added to the joint, and
        // removing the outer joint removes the inner one's group too
        game.call(() -> { designs.getSelectionModel().setSelection(0); return null; });
        game.click("Copy Design");
        // The copy opens with the same two groups as the saved design.
        game.waitFor(() -> groups.getModel().size() == 2);
        game.call(() -> { groups.getSelectionModel().setSelection(1); return null; });
        game.click("Add Joint");
        game.click("Create");
        ListBox<?> parts = game.list("Parts");
        // The inner joint adds a third group and is selected in the parts list under its default
        // name.
        game.waitFor(() -> groups.getModel().size() == 3 && "Joint 2".equals(String.valueOf(parts.getSelectedItem())));
        game.call(() -> { groups.getSelectionModel().setSelection(0); return null; });
        game.waitFor(() -> parts.getModel().size() == 1 && "Lid Joint".equals(String.valueOf(parts.getModel().get(0))));
        game.call(() -> { parts.getSelectionModel().setSelection(0); return null; });
        game.click("Remove");
        // Of the three groups only the first is left.
        assertEquals(1, (int)game.call(() -> groups.getModel().size()));
        game.click("Save");
        game.waitFor(() -> designs.getModel().size() == 2);
        game.call(() -> { designs.getSelectionModel().setSelection(1); return null; });
        game.click("Delete Design");
        // The second "Delete" is the confirmation.
        game.click("Delete");
        game.waitFor(() -> designs.getModel().size() == 1);
    }
}
