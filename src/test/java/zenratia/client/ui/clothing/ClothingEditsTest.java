/*
 * Unit tests of the clothing editor's edits on a ClothingBuilder, with no game running: swatches
 * stack along z in a column, find-and-replace swaps the second toCell argument of matching cells,
 * and imported cells layer on top of what a column holds. Each test checks the builder's values
 * after doEdit and again after undoEdit, and some also check the cells drainChangedCells reports.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.fabric.FabricUtils;

public class ClothingEditsTest {

    /**
     * RED and BLUE are simply two different cell values; the replace test relies on their second
     * toCell arguments, 1 and 3.
     */
    private static final int RED = FabricUtils.toCell(2, 1);
    private static final int BLUE = FabricUtils.toCell(0, 3);

    @Test
    public void swatchEditStacksOnTopAndUndoRestores() {
        ClothingBuilder builder = new ClothingBuilder(32, 32, 32);
        Vec3i cell = new Vec3i(3, 4, 0);
        SwatchEdit first = new SwatchEdit(builder, cell, RED);
        first.doEdit();
        SwatchEdit second = new SwatchEdit(builder, cell, BLUE);
        second.doEdit();
        // The second swatch on the same cell goes one layer up: BLUE is on top at z=1 while RED
        // stays at z=0.
        assertEquals(BLUE, builder.getTopValue(3, 4));
        assertEquals(RED, builder.getValue(3, 4, 0));
        // One changed cell per layer written; draining empties the set, so a second drain finds
        // nothing.
        assertEquals(2, builder.drainChangedCells().size());
        assertTrue(builder.drainChangedCells().isEmpty());

        second.undoEdit();
        assertEquals(RED, builder.getTopValue(3, 4));
        // Undo reports the cleared z=1 cell as changed, so the view can repaint it.
        assertTrue(builder.drainChangedCells().contains(new Vec3i(3, 4, 1)));

        // Without a value the edit removes the top swatch, and its undo puts RED back.
        SwatchEdit remove = new SwatchEdit(builder, cell);
        remove.doEdit();
        assertEquals(0, builder.getTopValue(3, 4));
        remove.undoEdit();
        assertEquals(RED, builder.getTopValue(3, 4));
    }

    @Test
    public void swatchOnFullColumnReplacesTop() {
        // In a 2x2x2 builder a column holds two layers; after two RED swatches it is full, so BLUE
        // overwrites the top at z=1 instead of stacking, and undo restores the RED it replaced.
        ClothingBuilder builder = new ClothingBuilder(2, 2, 2);
        Vec3i cell = new Vec3i(1, 1, 0);
        new SwatchEdit(builder, cell, RED).doEdit();
        new SwatchEdit(builder, cell, RED).doEdit();
        SwatchEdit edit = new SwatchEdit(builder, cell, BLUE);
        edit.doEdit();
        assertEquals(BLUE, builder.getValue(1, 1, 1));
        edit.undoEdit();
        assertEquals(RED, builder.getValue(1, 1, 1));
    }

    @Test
    public void findReplaceChangesFabricKeepsShapeAndUndoes() {
        ClothingBuilder builder = new ClothingBuilder(32, 32, 32);
        builder.setValue(0, 0, 0, RED);
        builder.setValue(5, 6, 2, RED);
        builder.setValue(7, 7, 0, BLUE);
        // Draining here drops the setup's changes so the later count sees only the edit's.
        builder.drainChangedCells();

        // Cells whose second toCell argument is 1 become 9 with the first argument 2 kept, at any
        // z: both REDs change, BLUE (3) does not, so exactly two cells change.
        SearchReplaceDialog.ReplaceEdit edit = new SearchReplaceDialog.ReplaceEdit(builder, 1, 9);
        assertTrue(edit.hasMatches());
        edit.doEdit();
        assertEquals(FabricUtils.toCell(2, 9), builder.getValue(0, 0, 0));
        assertEquals(FabricUtils.toCell(2, 9), builder.getValue(5, 6, 2));
        assertEquals(BLUE, builder.getValue(7, 7, 0));
        assertEquals(2, builder.drainChangedCells().size());

        edit.undoEdit();
        assertEquals(RED, builder.getValue(0, 0, 0));
        assertEquals(RED, builder.getValue(5, 6, 2));
        // No cell has 4 as its second argument, so there is nothing to match.
        assertFalse(new SearchReplaceDialog.ReplaceEdit(builder, 4, 9).hasMatches());
    }

    @Test
    public void importedCellsStackOnTopAndUndo() {
        ClothingBuilder builder = new ClothingBuilder(4, 4, 4);
        builder.setValue(1, 1, 0, RED);
        CellArray imported = new CellArray(4);
        imported.setCell(1, 1, 0, BLUE);
        imported.setCell(2, 2, 0, BLUE);
        // At 1,1 the imported BLUE lands at z=1 above RED; at the empty 2,2 it lands at z=0 and
        // becomes the top; undo takes both away.
        AddCellsEdit edit = new AddCellsEdit(builder, "file", imported);
        edit.doEdit();
        assertEquals(RED, builder.getValue(1, 1, 0));
        assertEquals(BLUE, builder.getValue(1, 1, 1));
        assertEquals(BLUE, builder.getTopValue(2, 2));
        edit.undoEdit();
        assertEquals(RED, builder.getTopValue(1, 1));
        assertEquals(0, builder.getTopValue(2, 2));
    }
}
