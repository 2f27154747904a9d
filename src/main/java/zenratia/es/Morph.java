/*
 * Sets one morph verb's mix on a target assembly model, with the verb kept as a string-table id
 * and resolved through EntityData.
 */
package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

/**
 * Sets the mix of one morph verb on an assembly model ("target").
 */
public class Morph extends ValueComponent {

    private EntityId target;
    private int verbId;
    private double mix;

    protected Morph() { // for serialization
    }

    public Morph( EntityId target, int verbId, double mix ) {
        this.target = target;
        this.verbId = verbId;
        this.mix = mix;
    }

    /**
     * Matches on the field named "target" by its name, so renaming that field breaks this filter
     * with no compile error.
     */
    public static ComponentFilter<Morph> filter( EntityId target ) {
        return Filters.fieldEquals(Morph.class, "target", target);
    }

    public String getVerbString( EntityData ed ) {
        return ed.getStrings().getString(verbId);
    }

    public EntityId getTarget() {
        return target;
    }

    public double getMix() {
        return mix;
    }
}
