package zenratia.es;

import com.simsilica.es.EntityData;

/**
 * The type of an object (e.g. "PlayerCharacter"), kept as a string-table id.
 */
public class ObjectTypeInfo extends ValueComponent {

    private int typeId;

    protected ObjectTypeInfo() { // for serialization
    }

    /**
     * Takes an already interned id; use create() to intern a type name.
     */
    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        // Interns the type name, adding it to the string table if new.
        return new ObjectTypeInfo(ed.getStrings().getStringId(typeName, true));
    }

    public int getTypeId() {
        return typeId;
    }
}
