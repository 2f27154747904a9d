package zenratia.client.ui.bp;

import java.io.File;
import java.util.concurrent.TimeUnit;

import com.jme3.input.KeyInput;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.InGameHarness;
import zenratia.es.BlueprintInfo;
import zenratia.net.BlueprintData;

/**
 *  Tab → Blueprints: new, undo and redo, carved, save, edit, export (X) and import (Ctrl+X),
 *  copy (with the cursors over the build area) and delete, saving uncarved.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class BlueprintsJobTest {

    @Test
    public void blueprintIsSavedEditedExportedImportedCopiedAndDeleted() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = game.session.getEntityData();
        game.key(KeyInput.KEY_TAB);
        game.click("Blueprints");
        ListBox<?> list = game.list("Your Blueprints:");
        BlueprintEditorState editor = game.call(() -> game.app.getStateManager().getState(BlueprintEditorState.class));

        // New: two blocks placed (as the mouse does in the build area), one undone and redone
        game.click("New Blueprint");
        // Cells (2,0,3) and (3,0,3). The checks after the save show the stored blueprint is cut to
        // their bounds: offset (2,0,3), size 2x1x1. A size of 2 on x also shows that redo put back
        // what undo took.
        game.call(() -> { editor.setCell(2, 0, 3, 1); editor.setCell(3, 0, 3, 1); return null; });
        game.click("Undo");
        game.click("Redo");
        game.click("Carved Materials");
        game.click("Save Blueprint");
        game.waitFor(() -> list.getModel().size() == 1);
        EntityId id = ed.findEntity(Filters.fieldEquals(BlueprintInfo.class, "name", "New Blueprint"), BlueprintInfo.class);
        assertEquals(new Vec3i(2, 0, 3), ed.getComponent(id, BlueprintInfo.class).getOffset());
        assertEquals(new Vec3i(2, 1, 1), cells(game, ed, id).getSize());

        // Edit: renamed, exported with X, imported back with Ctrl+X beside the edited blocks
        game.call(() -> { list.getSelectionModel().setSelection(0); return null; });
        game.click("Edit Blueprint");
        game.call(() -> { game.find(TextField.class, f -> "New Blueprint".equals(f.getText())).setText("Renamed"); return null; });
        File exported = new File("blueprints", "Renamed-Object.blocks");
        try {
            game.key(KeyInput.KEY_X);
            assertTrue(exported.exists());
            game.press(KeyInput.KEY_LCONTROL, true);
            game.key(KeyInput.KEY_X);
            game.press(KeyInput.KEY_LCONTROL, false);
            ListBox<?> files = game.list("Blueprint File Selector");
            game.call(() -> { files.getSelectionModel().setSelection(0); return null; });
            game.click("Select");
            // Save happens before the finally block, while the imported cells are still in the
            // editor.
            game.click("Save Blueprint");
        } finally {
            // The file goes first, since File.delete removes a folder only when it is empty.
            exported.delete();
            new File("blueprints").delete();
        }
        game.waitFor(() -> "Renamed".equals(String.valueOf(list.getModel().get(0))));
        // The two edited cells plus the two imported beside them.
        assertEquals(4, count(cells(game, ed, id)));

        // Copy saves a new one; Delete asks, then removes it. In the copy, the cursor over the
        // outer side of a block at the edge, where nothing can be added, puts the remove cursor on it
        game.click("Copy Blueprint");
        game.call(() -> { editor.setCell(5, 5, 9, 1); return null; });
        // A frame must pass so the new block is in the scene before its side is projected to the
        // screen.
        game.waitFrames();
        BuildArea area = game.call(() -> game.find(BuildArea.class, a -> true));
        // (0.5, 0.5, 1) is the centre of the cell's +z face.
        Vector3f side = screen(game, area, new Vec3i(5, 5, 9), new Vector3f(0.5f, 0.5f, 1));
        game.mouse((int)side.x, (int)side.y);
        game.waitFrames();
        // Cursor positions are local to the build area, the same space getCellLocation uses.
        assertEquals(area.getCellLocation(new Vec3i(5, 5, 9), new Vector3f(0.5f, 0.5f, 0.5f)), cursor(game, area, "removeCursor"));
        // Over the floor, seen through the near sides, the add cursor goes on the floor
        Vector3f floor = screen(game, area, new Vec3i(2, 0, 7), new Vector3f(0.5f, 0, 0.5f));
        game.mouse((int)floor.x, (int)floor.y);
        game.waitFrames();
        assertEquals(area.getCellLocation(new Vec3i(2, 0, 7), new Vector3f(0.5f, 0.5f, 0.5f)), cursor(game, area, "typeHolder"));
        game.click("Save Blueprint");
        game.waitFor(() -> list.getModel().size() == 2);
        game.call(() -> { list.getSelectionModel().setSelection(1); return null; });
        game.click("Delete Blueprint");
        game.click("Delete");
        game.waitFor(() -> list.getModel().size() == 1);

        // Saved uncarved, it opens uncarved again
        game.call(() -> { list.getSelectionModel().setSelection(0); return null; });
        game.click("Edit Blueprint");
        game.click("Carved Materials");
        game.click("Save Blueprint");
        // The save goes through the server, so the shape name changes only later. A "c_" prefix
        // marks a carved shape.
        game.waitFor(() -> !ed.getComponent(id, ShapeInfo.class).getShapeName(ed).startsWith("c_"));
        game.click("Edit Blueprint");
        assertFalse(game.call(() -> editor.isCarved()));
        game.click("Back to Selection");

        // Data without cells is refused each time it comes
        BlueprintData none = new BlueprintData(null, "None", "Object", 0.25, new Vec3i(), null, false);
        game.call(() -> { editor.editBlueprint(none); editor.editBlueprint(none); return null; });
        assertFalse(game.call(() -> editor.isEnabled()));
        game.click("Ok");
    }

    /**
     * A carved shape is named "c_" followed by its cell array's file name; anything else fails
     * here.
     */
    private static CellArray cells( InGameHarness game, EntityData ed, EntityId id ) {
        String shape = ed.getComponent(id, ShapeInfo.class).getShapeName(ed);
        assertTrue(shape.startsWith("c_"), shape);
        return game.session.getGameSession().getCellArray(CellArrayId.fromFileName(shape.substring(2)));
    }

    /** Where the point at the offset inside the cell shows on the screen. */
    private static Vector3f screen( InGameHarness game, BuildArea area, Vec3i cell, Vector3f offset ) throws Exception {
        // Cell point is converted from area-local to world coordinates, then to screen coordinates
        // by the GUI camera.
        return game.call(() -> game.app.getStateManager().getState(PerspectiveGuiState.class).getGuiCamera()
                                   .getScreenCoordinates(area.localToWorld(area.getCellLocation(cell, offset), null)));
    }

    /** Where the build area's cursor of this name is, or null while it is not shown. */
    private static Vector3f cursor( InGameHarness game, BuildArea area, String name ) throws Exception {
        return game.call(() -> area.getChild(name) == null ? null : area.getChild(name).getLocalTranslation());
    }

    /**
     * Counts the nonzero cells.
     */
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
