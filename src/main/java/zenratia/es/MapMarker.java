package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * A marker on the map: the tile it lies in ("tileId"), its owner ("owner", null for
 * public markers), its type ("typeId", a string id such as "Town") and its display size.
 */
public class MapMarker extends ValueComponent {

    private long tileId;
    private EntityId owner;
    private int typeId;
    private double size;

    protected MapMarker() { // for serialization
    }

    /**
     * Takes an already interned type id; use create() when only the name is known.
     */
    public MapMarker( long tileId, EntityId owner, int typeId, double size ) {
        this.tileId = tileId;
        this.owner = owner;
        this.typeId = typeId;
        this.size = size;
    }

    /**
     * Interns typeName, adding it if new; tileId, owner and size are stored unchanged.
     */
    public static MapMarker create( long tileId, EntityId owner, String typeName, double size, EntityData ed ) {
        return new MapMarker(tileId, owner, ed.getStrings().getStringId(typeName, true), size);
    }

    /**
     * Resolves typeId back to its name through the string table.
     */
    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    public long getTileId() {
        return tileId;
    }

    public EntityId getOwner() {
        return owner;
    }

    public int getTypeId() {
        return typeId;
    }

    public double getSize() {
        return size;
    }
}
