/*
 * Tests EditHistory's rules directly with CellEdit, AddCellsEdit and TextFieldEdit: adding applies
 * an edit, undo and redo move it between stacks and report false when there is nothing to move, a
 * new edit drops the redo stack, a limit forgets the oldest undo, the edit count is net of undos,
 * and a VersionedReference sees each change. Most tests need only a CellArray; the text field test
 * starts a headless jME app because Lemur's TextField needs GuiGlobals.
 */
package zenratia.client.ui.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import zenratia.client.ui.bp.AddCellsEdit;

/**
 *  Undo/redo rules of the editors' history, through the edits the editors make.
 */
public class EditHistoryTest {

    @Test
    public void addAppliesUndoRestoresRedoReapplies() {
        CellArray cells = new CellArray(4);
        cells.setCell(1, 2, 3, 7);
        // The limit of 50 is far above what these tests add, so nothing is forgotten.
        EditHistory history = new EditHistory(50);

        // addEdit applies the edit itself: the cell goes from 7 to 9 with no doEdit call here.
        history.addEdit(new CellEdit(cells, new Vec3i(1, 2, 3), 9));
        assertEquals(9, cells.getCell(1, 2, 3));
        assertTrue(history.canUndo());
        assertFalse(history.canRedo());

        assertTrue(history.undo());
        assertEquals(7, cells.getCell(1, 2, 3));
        assertFalse(history.canUndo());
        // With nothing left to undo, undo returns false instead of failing.
        assertFalse(history.undo());

        assertTrue(history.redo());
        assertEquals(9, cells.getCell(1, 2, 3));
        assertFalse(history.redo());
    }

    @Test
    public void newEditAfterUndoDropsRedo() {
        CellArray cells = new CellArray(4);
        EditHistory history = new EditHistory(50);
        // accept applies the edit too, as addEdit does.
        history.accept(new CellEdit(cells, new Vec3i(0, 0, 0), 1));
        history.undo();
        history.accept(new CellEdit(cells, new Vec3i(1, 0, 0), 2));

        // The undone first edit is gone for good: no redo, and cell 0,0,0 stays 0.
        assertFalse(history.canRedo());
        assertEquals(0, cells.getCell(0, 0, 0));
        assertEquals(2, cells.getCell(1, 0, 0));
    }

    @Test
    public void limitKeepsOnlyNewestUndosButCountsAll() {
        CellArray cells = new CellArray(4);
        // Limit 2 with three edits, each setting x,0,0 to 5: two undos clear x=2 and x=1, and a
        // third fails because the x=0 edit was forgotten.
        EditHistory history = new EditHistory(2);
        for( int x = 0; x < 3; x++ ) {
            history.addEdit(new CellEdit(cells, new Vec3i(x, 0, 0), 5));
        }
        // The count includes the forgotten edit: 3 added, then 3 - 2 undos = 1.
        assertEquals(3, history.getEditCount());
        assertTrue(history.undo());
        assertTrue(history.undo());
        assertFalse(history.undo());
        // The forgotten oldest edit stays applied
        assertEquals(5, cells.getCell(0, 0, 0));
        assertEquals(0, cells.getCell(1, 0, 0));
        assertEquals(1, history.getEditCount());
    }

    @Test
    public void editCountIsNetAndClearResets() {
        CellArray cells = new CellArray(4);
        EditHistory history = new EditHistory(50);
        // Two edits give 2; undo takes the count to 1 and redo back to 2.
        history.addEdit(new CellEdit(cells, new Vec3i(0, 0, 0), 1));
        history.addEdit(new CellEdit(cells, new Vec3i(1, 0, 0), 1));
        history.undo();
        assertEquals(1, history.getEditCount());
        history.redo();
        assertEquals(2, history.getEditCount());

        // clear empties both stacks and zeroes the count without undoing anything, so cell 1,0,0
        // keeps its 1.
        history.clear();
        assertEquals(0, history.getEditCount());
        assertFalse(history.canUndo());
        assertFalse(history.canRedo());
        assertEquals(1, cells.getCell(1, 0, 0));
    }

    @Test
    public void referenceSeesEveryChange() {
        CellArray cells = new CellArray(4);
        EditHistory history = new EditHistory(50);
        // update returns true once for any change since the previous update, then false until the
        // next.
        VersionedReference<EditHistory> ref = history.createReference();
        assertFalse(ref.update());

        history.addEdit(new CellEdit(cells, new Vec3i(0, 0, 0), 1));
        assertTrue(ref.update());
        history.undo();
        assertTrue(ref.update());
        history.redo();
        assertTrue(ref.update());
        history.clear();
        assertTrue(ref.update());
        // invalidate bumps the version with no edit; a failed undo (both stacks empty after clear)
        // changes nothing, so the next update is false.
        history.invalidate();
        assertTrue(ref.update());
        assertFalse(history.undo());
        assertFalse(ref.update());
    }

    @Test
    public void addCellsUndoRestoresWholeTarget() {
        CellArray target = new CellArray(2);
        target.setCell(0, 0, 0, 3);
        target.setCell(1, 1, 1, 4);
        CellArray values = new CellArray(2);
        values.setCell(1, 1, 1, 8);
        values.setCell(0, 1, 0, 6);
        EditHistory history = new EditHistory(50);

        // Non-zero values overwrite: 1,1,1 goes from 4 to 8 and 0,1,0 from 0 to 6.
        history.accept(new AddCellsEdit(target, "import", values));
        // Zero cells in the values keep what the target had
        assertEquals(3, target.getCell(0, 0, 0));
        assertEquals(8, target.getCell(1, 1, 1));
        assertEquals(6, target.getCell(0, 1, 0));

        // Undo restores the whole target, including the 0 that 0,1,0 had before.
        history.undo();
        assertEquals(4, target.getCell(1, 1, 1));
        assertEquals(0, target.getCell(0, 1, 0));
        history.redo();
        assertEquals(8, target.getCell(1, 1, 1));
    }

    @Test
    public void textFieldEditSwapsText() throws InterruptedException {
        // The text field needs the toolkit's globals (fonts), so a headless app runs
        CountDownLatch ready = new CountDownLatch(1);
        // simpleInitApp runs on the app's own thread after start; the latch lets the test wait up
        // to 30 seconds for GuiGlobals to be ready.
        SimpleApplication app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
                ready.countDown();
            }
        };
        AppSettings settings = new AppSettings(true);
        // A headless run needs no audio, so no audio renderer is set up.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        assertTrue(ready.await(30, TimeUnit.SECONDS));

        // As the editors do it: the field already holds the new text when the edit is added
        TextField field = new TextField("new name");
        EditHistory history = new EditHistory(50);
        // The arguments are a label, the field, the new text and the old text; adding sets the new
        // text, which the field already holds, and undo puts the old text back.
        history.addEdit(new TextFieldEdit("Blueprint", field, "new name", "old name"));
        assertEquals("new name", field.getText());

        history.undo();
        assertEquals("old name", field.getText());
        history.redo();
        assertEquals("new name", field.getText());
        // Stopping the app ends its thread so it does not outlive the test.
        app.stop();
    }
}
