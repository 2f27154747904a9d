package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

import java.io.Serializable;

/**
 *  A clothing design as edited and saved: a null id creates a new clothing
 *  entity, else that entity is updated.  The array holds fabric cells.
 */
public class ClothingData implements Serializable {

    /**
     * The value is fixed, so client and server must agree on the fields.
     */
    private static final long serialVersionUID = 1L;

    public EntityId id;
    public String name;
    public String objectName;
    /**
     * Cells are packed by FabricUtils, with fabric in bits 0-15, shape in bits 16-23, and 0 for an
     * empty cell.
     */
    public CellArray array;

    public ClothingData( EntityId id, String name, String objectName, CellArray array ) {
        this.id = id;
        this.name = name;
        this.objectName = objectName;
        this.array = array;
    }

    @Override
    public String toString() {
        return "ClothingData[" + id + ", " + name + ", " + objectName + "]";
    }
}
