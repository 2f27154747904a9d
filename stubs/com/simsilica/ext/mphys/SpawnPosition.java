// Stand-in for the maker's physics extension: the component placing a static entity.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Where an entity is placed, with binId: the id of its column of cells (y 0) in a grid, so
 *  filters can select the entities near a place.
 */
public class SpawnPosition implements EntityComponent, java.io.Serializable {

    private long binId;
    private Vec3d location;
    private Quatd orientation;

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        Vec3i cell = grid.worldToCell(location);
        this.binId = grid.cellToId(cell.x, 0, cell.z);
        this.location = location;
        this.orientation = orientation;
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "SpawnPosition[binId=" + binId + ", location=" + location + ", orientation=" + orientation + "]";
    }
}
