package zenratia.client.ui.clothing;

import com.simsilica.mblock.CellArray;

import zenratia.client.ui.edit.Edit;

/**
 *  Adds the swatches of another design (an imported file) to the edited one: each column's
 *  swatches are stacked, bottom first, on top of the column's own, as many as fit.
 */
public class AddCellsEdit implements Edit {

    private ClothingBuilder builder;
    private String name;
    private CellArray values;
    private CellArray undo;

    public AddCellsEdit( ClothingBuilder builder, String name, CellArray values ) {
        this.builder = builder;
        this.name = name;
        this.values = values;
    }

    @Override
    public String toDisplay() {
        return "add:" + name;
    }

    @Override
    public void doEdit() {
        CellArray cells = builder.getCells();
        // A full copy taken before any change; undo writes it back through setCells, so only cells
        // that differ are reported as changed.
        undo = cells.clone();
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                // Starts just above the column's top swatch; an empty column starts at layer 0.
                int z = builder.getTopLayer(x, y) + 1;
                // Zero values are skipped without taking a layer, so gaps in the import close up;
                // swatches beyond the top layer are dropped.
                for( int k = 0; k < values.getSizeZ() && z < cells.getSizeZ(); k++ ) {
                    int value = values.getCell(x, y, k, 0);
                    if( value != 0 ) {
                        builder.setValue(x, y, z++, value);
                    }
                }
            }
        }
    }

    @Override
    public void undoEdit() {
        if( undo != null ) {
            builder.setCells(undo);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
