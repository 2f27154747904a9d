/*
 * Records what a character holds and its manipulator type, kept as a string-table id; the methods
 * taking EntityData resolve that id back to text.
 */
package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * What a character holds in the main hand ("target") and the manipulator type used with it.
 */
public class Holding extends ValueComponent {

    private EntityId target;
    private int manipulatorTypeId;

    protected Holding() { // for serialization
    }

    public Holding( EntityId target, int manipulatorTypeId ) {
        this.target = target;
        this.manipulatorTypeId = manipulatorTypeId;
    }

    /**
     * Passing true adds the name to the string table if it has no id yet.
     */
    public static Holding create( EntityId target, String manipulatorType, EntityData ed ) {
        return new Holding(target, ed.getStrings().getStringId(manipulatorType, true));
    }

    public String getManipulatorTypeName( EntityData ed ) {
        return ed.getStrings().getString(manipulatorTypeId);
    }

    /**
     * Shows the resolved manipulator name, where the inherited toString prints the raw id.
     */
    public String toString( EntityData ed ) {
        return "Holding[target=" + target + ", manipulator=" + getManipulatorTypeName(ed) + "]";
    }

    public EntityId getTarget() {
        return target;
    }
}
