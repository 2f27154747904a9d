package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * What a held item shows as its focus: another entity, a block type, or a text (string-table
 * id).  Exactly one kind is set.
 */
public class ObjectFocus extends ValueComponent {

    public static final byte ENTITY = 0;
    public static final byte BLOCK_TYPE = 1;
    public static final byte STRING = 2;

    private byte kind;
    private long id;

    protected ObjectFocus() { // for serialization
    }

    /**
     * Only entity() is public; other kinds come through this constructor from subclasses or the
     * package.
     */
    protected ObjectFocus( byte kind, long id ) {
        this.kind = kind;
        this.id = id;
    }

    public static ObjectFocus entity( EntityId entityId ) {
        return new ObjectFocus(ENTITY, entityId.getId());
    }

    /**
     * The kind is a single value, so at most one of these tests is true.
     */
    public boolean isEntity() {
        return kind == ENTITY;
    }

    public boolean isBlockType() {
        return kind == BLOCK_TYPE;
    }

    public boolean isString() {
        return kind == STRING;
    }

    /**
     * The raw id: entity id, block type or string id, depending on the kind.
     */
    public long getId() {
        return id;
    }

    public EntityId getEntityId() {
        // Builds a new EntityId from the raw id, or null when the focus is not an entity.
        return isEntity() ? new EntityId(id) : null;
    }

    public String getString( EntityData ed ) {
        // String ids are ints, so the stored long is narrowed; null when the focus is not a
        // string.
        return isString() ? ed.getStrings().getString((int)id) : null;
    }
}
