package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.io.Serializable;

/**
 *  A blueprint as edited and saved: a null id creates a new blueprint entity,
 *  else that entity is updated.  The array is trimmed to the blueprint's
 *  bounds, offset is its corner in the edit grid.
 */
public class BlueprintData implements Serializable {

    /**
     * The value is fixed, so client and server must agree on the fields.
     */
    private static final long serialVersionUID = 1L;

    public EntityId id;
    public String name;
    public String objectName;
    public double scale;
    /**
     * The corner of the trimmed array in the edit grid; a cell's grid position is offset plus its
     * array index.
     */
    public Vec3i offset;
    public CellArray array;
    public boolean carved;

    public BlueprintData( EntityId id, String name, String objectName, double scale,
                          Vec3i offset, CellArray array, boolean carved ) {
        this.id = id;
        this.name = name;
        this.objectName = objectName;
        this.scale = scale;
        this.offset = offset;
        this.array = array;
        this.carved = carved;
    }

    @Override
    public String toString() {
        return "BlueprintData[" + id + ", " + name + ", " + objectName + ", carved=" + carved + "]";
    }
}
