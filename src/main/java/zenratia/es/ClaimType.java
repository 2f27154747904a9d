package zenratia.es;

import com.simsilica.es.EntityData;

/**
 * The kind of a claim and the largest area (square metres) it may cover.
 */
public class ClaimType extends ValueComponent {

    private int typeId;
    private int maxArea;

    protected ClaimType() { // for serialization
    }

    public ClaimType( int typeId, int maxArea ) {
        this.typeId = typeId;
        this.maxArea = maxArea;
    }

    /**
     * Interns the name, adding it to the string table if new, so a first-time type name still gets
     * an id.
     */
    public static ClaimType create( String typeName, int maxArea, EntityData ed ) {
        return new ClaimType(ed.getStrings().getStringId(typeName, true), maxArea);
    }

    public int getTypeId() {
        return typeId;
    }

    public int getMaxArea() {
        return maxArea;
    }
}
