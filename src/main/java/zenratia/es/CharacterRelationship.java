/*
 * Entity component for a one-way link from a source character to a target character, with an
 * integer level. sourceFilter and targetFilter each match one field by its name. linkFilter
 * combines both with Filters.and to find the link from a given source to a given target. The
 * reverse direction needs the two ids swapped.
 */
package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

/**
 * How well a character ("source") knows another ("target"); level above 0 means known by name.
 */
public class CharacterRelationship extends ValueComponent {

    private EntityId source;
    private EntityId target;
    private int level;

    protected CharacterRelationship() { // for serialization
    }

    public CharacterRelationship( EntityId source, EntityId target, int level ) {
        this.source = source;
        this.target = target;
        // No range check here; the level is stored as given, including zero or negative values.
        this.level = level;
    }

    public static ComponentFilter<CharacterRelationship> sourceFilter( EntityId source ) {
        return Filters.fieldEquals(CharacterRelationship.class, "source", source);
    }

    public static ComponentFilter<CharacterRelationship> targetFilter( EntityId target ) {
        return Filters.fieldEquals(CharacterRelationship.class, "target", target);
    }

    /**
     * Passes the relationship from source to target.
     */
    public static ComponentFilter<CharacterRelationship> linkFilter( EntityId source, EntityId target ) {
        return Filters.and(CharacterRelationship.class, sourceFilter(source), targetFilter(target));
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    public int getLevel() {
        return level;
    }
}
