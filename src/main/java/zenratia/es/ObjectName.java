package zenratia.es;

import com.simsilica.es.EntityData;

/**
 * The display name of an object, kept as a string-table id.
 */
public class ObjectName extends ValueComponent {

    private int nameId;

    protected ObjectName() { // for serialization
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    public static ObjectName create( String name, EntityData ed ) {
        // Interns the name, adding it to the string table if new, and keeps only its id.
        return new ObjectName(ed.getStrings().getStringId(name, true));
    }

    /**
     * Resolves the stored id through the same table.
     */
    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    public int getNameId() {
        return nameId;
    }
}
