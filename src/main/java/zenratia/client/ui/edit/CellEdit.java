/*
 * Records one cell write as an undoable edit: doEdit saves the cell's current value before setting
 * the new one, and undoEdit writes that saved value back.
 */
package zenratia.client.ui.edit;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

/**
 *  Sets one cell of a cell array; undo puts back the value it had before.
 */
public class CellEdit implements Edit {

    private final CellArray cells;
    private final Vec3i loc;
    private final int value;
    /**
     * Captured on every doEdit, so undo after a redo restores whatever the cell held at that time.
     */
    private int previous;

    public CellEdit( CellArray cells, Vec3i loc, int value ) {
        this.cells = cells;
        // The location is cloned so later changes to the caller's Vec3i can't move the edit.
        this.loc = loc.clone();
        this.value = value;
    }

    @Override
    public String toDisplay() {
        return "cell:" + loc.x + ", " + loc.y + ", " + loc.z + " = " + value;
    }

    @Override
    public void doEdit() {
        previous = cells.getCell(loc.x, loc.y, loc.z);
        cells.setCell(loc.x, loc.y, loc.z, value);
    }

    @Override
    public void undoEdit() {
        cells.setCell(loc.x, loc.y, loc.z, previous);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
