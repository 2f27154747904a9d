package zenratia.client.ui.bp;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSessionState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.EditorTestApp;
import zenratia.es.BlueprintInfo;

/**
 *  Player menu → Blueprints: new, edit, copy, delete, save and file export/import, against the
 *  stand-in server.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
public class BlueprintsJobTest {

    @TempDir
    Path temp;

    @Test
    public void blueprintIsSavedListedEditedCopiedExportedAndDeleted() throws Exception {
        try( EditorTestApp t = new EditorTestApp(temp.toFile()) ) {
            BlueprintSelectorState selector = new BlueprintSelectorState();
            BlueprintEditorState editor = new BlueprintEditorState();
            t.attach(selector, editor);
            t.call(() -> { selector.setEnabled(true); return null; });
            ListBox<?> list = t.call(() -> EditorTestApp.find(t.app.getStateManager().getState(PerspectiveGuiState.class)
                    .getRoot(), ListBox.class));
            EntityData ed = t.call(() -> t.app.getStateManager().getState(GameSessionState.class).getEntityData());

            // New: two blocks, one undone and redone, carved, then saved
            t.call(() -> {
                selector.newBlueprint();
                assertTrue(editor.isEnabled());
                editor.setCell(2, 0, 3, 1);
                editor.setCell(3, 0, 3, 1);
                assertTrue(editor.undo());
                assertTrue(editor.redo());
                editor.addEdit(new IsCarvedEdit(editor, true), true);
                editor.save();
                assertFalse(editor.isEnabled());
                return null;
            });
            t.waitFor(() -> list.getModel().size() == 1);
            EntityId id = ed.findEntity(Filters.fieldEquals(BlueprintInfo.class, "name", "New Blueprint"), BlueprintInfo.class);
            assertEquals(new com.simsilica.mathd.Vec3i(2, 0, 3), ed.getComponent(id, BlueprintInfo.class).getOffset());
            String shape = ed.getComponent(id, ShapeInfo.class).getShapeName(ed);
            assertTrue(shape.startsWith("c_"), shape);
            CellArray saved = t.session().getCellArray(CellArrayId.fromFileName(shape.substring(2)));
            assertEquals(new com.simsilica.mathd.Vec3i(2, 1, 1), saved.getSize());

            // Edit: back with an unsaved edit asks first; export, import and save
            t.call(() -> { list.getSelectionModel().setSelection(0); return null; });
            t.call(() -> null);
            File exported = new File("blueprints", "Renamed-Object.blocks");
            try {
                t.call(() -> {
                    selector.editBlueprint();
                    assertTrue(editor.isEnabled());
                    editor.setCell(0, 0, 0, 1);
                    editor.back();
                    assertNotNull(t.app.getStateManager().getState(OptionPanelState.class).getCurrent());
                    t.app.getStateManager().getState(OptionPanelState.class).close();
                    editor.undo();
                    return null;
                });
                t.call(() -> {
                    // Renamed through the text field as the user types it
                    EditorTestApp.find(t.app.getStateManager().getState(zenratia.client.GuiState.class).getGuiRoot(),
                                       com.simsilica.lemur.TextField.class).setText("Renamed");
                    editor.exportCurrent();
                    editor.importFile(exported);
                    editor.save();
                    return null;
                });
                assertTrue(exported.exists());
            } finally {
                exported.delete();
                new File("blueprints").delete();
            }
            t.waitFor(() -> "Renamed".equals(String.valueOf(list.getModel().get(0))));
            shape = ed.getComponent(id, ShapeInfo.class).getShapeName(ed);
            CellArray imported = t.session().getCellArray(CellArrayId.fromFileName(shape.substring(2)));
            // The file's two blocks are centred on the floor beside the edited ones
            assertEquals(4, count(imported));

            // Copy saves a new blueprint; Delete asks, then removes it
            t.call(() -> { selector.copyBlueprint(); editor.save(); return null; });
            t.waitFor(() -> list.getModel().size() == 2 && "Renamed Copy".equals(String.valueOf(list.getModel().get(1))));
            t.call(() -> {
                list.getSelectionModel().setSelection(1);
                return null;
            });
            t.call(() -> {
                selector.deleteBlueprint();
                assertNotNull(t.app.getStateManager().getState(OptionPanelState.class).getCurrent());
                selector.doDelete();
                return null;
            });
            t.waitFor(() -> list.getModel().size() == 1);
        }
    }

    private static int count( CellArray cells ) {
        int n = 0;
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    n += cells.getCell(x, y, z) != 0 ? 1 : 0;
                }
            }
        }
        return n;
    }
}
