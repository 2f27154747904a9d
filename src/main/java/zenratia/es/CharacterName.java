/*
 * Entity component holding a character's full name as one string, set at construction and exposed
 * with no setter.
 */
package zenratia.es;

/**
 * A character's full name.
 */
public class CharacterName extends ValueComponent {

    private String fullName;

    protected CharacterName() { // for serialization
    }

    public CharacterName( String fullName ) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
