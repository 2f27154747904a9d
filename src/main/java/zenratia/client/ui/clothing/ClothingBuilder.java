package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 *  The clothing design being edited: a grid of swatch columns (x, y) whose swatches stack
 *  bottom (z = 0) to top.  Every changed cell is remembered until drainChangedCells().
 */
public class ClothingBuilder {

    private CellArray cells;
    private Set<Vec3i> changed = new LinkedHashSet<>();

    public ClothingBuilder( int xSize, int ySize, int zSize ) {
        this.cells = new CellArray(xSize, ySize, zSize);
    }

    /**
     *  The live cell array; callers that keep it must clone it.
     */
    public CellArray getCells() {
        return cells;
    }

    public int getValue( int x, int y, int z ) {
        return cells.getCell(x, y, z, 0);
    }

    /**
     *  Sets one cell and records it as changed if its value differs; cells outside the grid
     *  are ignored.
     */
    public void setValue( int x, int y, int z, int value ) {
        // Comparing first keeps unchanged writes out of the change set.
        if( !cells.contains(x, y, z) || cells.getCell(x, y, z) == value ) {
            return;
        }
        cells.setCell(x, y, z, value);
        // Kept in the order in which cells were first changed.
        changed.add(new Vec3i(x, y, z));
    }

    /**
     *  The layer of the top-most swatch of the column, or -1 when the column is empty.
     */
    public int getTopLayer( int x, int y ) {
        for( int z = cells.getSizeZ() - 1; z >= 0; z-- ) {
            if( getValue(x, y, z) != 0 ) {
                return z;
            }
        }
        return -1;
    }

    /**
     *  The value of the top-most swatch of the column, 0 when it is empty.
     */
    public int getTopValue( int x, int y ) {
        int z = getTopLayer(x, y);
        return z < 0 ? 0 : getValue(x, y, z);
    }

    /**
     *  Empties every cell.
     */
    public void clear() {
        // Relies on setCells treating every cell beyond the one-cell source as empty.
        setCells(new CellArray(1));
    }

    /**
     *  Makes the design equal to the given cells (cells beyond them become empty).
     */
    public void setCells( CellArray source ) {
        // Goes through setValue so every differing cell lands in the change set; the grid's size
        // never changes.
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    setValue(x, y, z, source.getCell(x, y, z, 0));
                }
            }
        }
    }

    /**
     *  Returns the cells changed since the last call and forgets them.
     */
    public Set<Vec3i> drainChangedCells() {
        // The set is handed over, not copied; later changes go into a new set.
        Set<Vec3i> result = changed;
        changed = new LinkedHashSet<>();
        return result;
    }
}
