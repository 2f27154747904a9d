/*
 * Merges the non-zero cells of one cell array into a target array as an undoable edit: doEdit()
 * snapshots the whole target before writing, and undoEdit() puts that snapshot back.
 */
package zenratia.client.ui.bp;

import com.simsilica.mblock.CellArray;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds cells from one cell array into another.
 *
 */
public class AddCellsEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(AddCellsEdit.class);

    private CellArray target;
    private String name;
    private CellArray values;
    private CellArray undo;

    public AddCellsEdit( CellArray target, String name, CellArray values ) {
        this.target = target;
        this.name = name;
        this.values = values;
    }

    @Override
    public String toDisplay() {
        return "add:" + name;
    }

    @Override
    public void doEdit() {
        // The snapshot is taken on every doEdit() call, so a redo captures the target's state as
        // it is at that moment.
        undo = target.clone();

        int xSize = target.getSizeX();
        int ySize = target.getSizeY();
        int zSize = target.getSizeZ();

        // The loop runs over the target's dimensions, so values must be at least as large in each
        // axis.
        for( int i = 0; i < xSize; i++ ) {
            for( int j = 0; j < ySize; j++ ) {
                for( int k = 0; k < zSize; k++ ) {
                    int value = values.getCell(i, j, k, 0);
                    // Zero cells in values leave the target cell as it was, so only filled cells
                    // are added.
                    if( value == 0 ) {
                        continue;
                    }
                    target.setCell(i, j, k, value);
                }
            }
        }
    }

    @Override
    public void undoEdit() {
        // Before any doEdit() the snapshot is null, and undo does nothing.
        if( undo != null ) {
            target.set(undo);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
