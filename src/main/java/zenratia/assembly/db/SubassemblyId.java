/*
 * Wraps a string id with value equality, so ids can key maps and be serialized. fromString and
 * toString convert between the two forms.
 */
package zenratia.assembly.db;

import java.io.Serializable;
import java.util.Objects;

/**
 *  Names a stored assembly design; a design's shape name is the id plus ".asm".
 */
public class SubassemblyId implements Serializable {

    private String id;

    public SubassemblyId( String id ) {
        this.id = id;
    }

    protected SubassemblyId() {
    }

    public static SubassemblyId fromString( String id ) {
        return new SubassemblyId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        // Objects.equals makes two ids that both hold null equal, consistent with hashCode.
        return o instanceof SubassemblyId && Objects.equals(id, ((SubassemblyId)o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
