/*
 * Records a character's race as a string-table id; create interns the name and getTypeName reads
 * it back.
 */
package zenratia.es;

import com.simsilica.es.EntityData;

/**
 * A character's race type, kept as a string-table id.
 */
public class Race extends ValueComponent {

    private int typeId;

    protected Race() { // for serialization
    }

    public Race( int typeId ) {
        this.typeId = typeId;
    }

    /**
     * Passing true adds the name to the table if it is not there yet.
     */
    public static Race create( String typeName, EntityData ed ) {
        return new Race(ed.getStrings().getStringId(typeName, true));
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    public int getTypeId() {
        return typeId;
    }
}
