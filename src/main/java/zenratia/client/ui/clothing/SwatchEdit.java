package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;

import zenratia.client.ui.edit.Edit;

/**
 *  Places a swatch on top of a column of the design (replacing the top one when the column is
 *  full) or removes the column's top swatch.  Undo puts back the one cell it changed.
 */
public class SwatchEdit implements Edit {

    private ClothingBuilder builder;
    private Vec3i cell;
    private int value;
    /**
     * Stays -1 until doEdit runs, so undo before then does nothing.
     */
    private int layer = -1;
    private int oldValue;

    /**
     *  Places the swatch value on top of the column at cell.x, cell.y.
     */
    public SwatchEdit( ClothingBuilder builder, Vec3i cell, int value ) {
        this.builder = builder;
        this.cell = cell;
        this.value = value;
    }

    /**
     *  Removes the top swatch of the column at cell.x, cell.y.
     */
    public SwatchEdit( ClothingBuilder builder, Vec3i cell ) {
        this(builder, cell, 0);
    }

    @Override
    public String toDisplay() {
        return (value == 0 ? "remove:" : "swatch:") + cell.x + ", " + cell.y;
    }

    @Override
    public void doEdit() {
        // The layer is chosen again on each run, including redo, from the column as it is then.
        int top = builder.getTopLayer(cell.x, cell.y);
        if( value == 0 ) {
            layer = top;
        } else {
            // Capped at the highest layer, so in a full column the top swatch is overwritten
            // rather than stacking past sizeZ - 1.
            layer = Math.min(top + 1, builder.getCells().getSizeZ() - 1);
        }
        // A negative layer leaves the edit doing nothing. Undo checks for the same case.
        if( layer < 0 ) {
            return;
        }
        oldValue = builder.getValue(cell.x, cell.y, layer);
        builder.setValue(cell.x, cell.y, layer, value);
    }

    @Override
    public void undoEdit() {
        if( layer >= 0 ) {
            builder.setValue(cell.x, cell.y, layer, oldValue);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
