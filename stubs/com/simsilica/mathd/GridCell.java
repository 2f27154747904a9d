// Stand-in for the maker's double/int math library: one cell of a Grid.
package com.simsilica.mathd;

/**
 *  A cell of a Grid, known by its cell coordinates.
 */
public class GridCell {

    private final Grid grid;
    private final Vec3i cell;

    public GridCell( Grid grid, Vec3i cell ) {
        this.grid = grid;
        this.cell = cell.clone();
    }

    public Vec3i getWorldOrigin() {
        return grid.cellToWorld(cell);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof GridCell) ) {
            return false;
        }
        GridCell other = (GridCell)o;
        return grid.equals(other.grid) && cell.equals(other.cell);
    }

    @Override
    public int hashCode() {
        return grid.hashCode() * 31 + cell.hashCode();
    }
}
