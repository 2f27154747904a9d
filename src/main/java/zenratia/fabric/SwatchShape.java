package zenratia.fabric;

/**
 *  The outline of a swatch within its cell: a square mask of covered ('X') and open ('.') spots, row 0
 *  being the top of the cell.
 */
public class SwatchShape {

    private final String name;
    private final int size;
    private final boolean[] mask;

    /**
     *  Creates the shape from its rows, top first, where 'X' marks cloth; all rows must be as
     *  long as there are rows.
     */
    public SwatchShape( String name, String... rows ) {
        this.name = name;
        // The row count sets both the width and the height of the mask.
        this.size = rows.length;
        this.mask = new boolean[size * size];
        for( int r = 0; r < size; r++ ) {
            if( rows[r].length() != size ) {
                throw new IllegalArgumentException("Shape " + name + " row " + r + " is not " + size + " wide");
            }
            for( int c = 0; c < size; c++ ) {
                // Any character other than 'X' is open, not only '.'.
                mask[r * size + c] = rows[r].charAt(c) == 'X';
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     *  True if the swatch covers the spot at cell-local (u, v), both 0..1 with v = 0 at the
     *  bottom of the cell.
     */
    public boolean covers( double u, double v ) {
        // Clamped so that u = 1.0 falls in the last column; with size 4, u = 0.6 gives column 2.
        int c = Math.min(size - 1, Math.max(0, (int)(u * size)));
        // Rows are stored top first while v grows upward, hence the flip; with size 4, v = 0.1
        // gives row 3 and v = 1.0 is clamped to row 0.
        int r = Math.min(size - 1, Math.max(0, size - 1 - (int)(v * size)));
        return mask[r * size + c];
    }

    @Override
    public String toString() {
        return "SwatchShape[" + name + "]";
    }
}
