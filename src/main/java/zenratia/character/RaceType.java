package zenratia.character;

/**
 *  One playable race and subtype, e.g. "Human" of subtype "Plains", with
 *  its thumbnail and the markdown texts describing it.
 */
public class RaceType {

    /**
     * The section id from the race definitions and the index's key.
     */
    private final String baseId;
    private final String name;
    private final String subtype;
    private final String fullName;
    private final String imageId;
    private final String description;
    private final String subtypeDescription;
    private final String summary;

    /**
     * Values are stored as given, and any may be null. Subtype is null for a race without one. The
     * three texts are null when the index loads names only.
     */
    public RaceType( String baseId, String name, String subtype, String fullName, String imageId,
                     String description, String subtypeDescription, String summary ) {
        this.baseId = baseId;
        this.name = name;
        this.subtype = subtype;
        this.fullName = fullName;
        this.imageId = imageId;
        this.description = description;
        this.subtypeDescription = subtypeDescription;
        this.summary = summary;
    }

    /**
     *  The id stored in a character's Race component.
     */
    public String getBaseId() {
        return baseId;
    }

    public String getName() {
        return name;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     *  The name shown for characters of this race, e.g. "Plains Human".
     */
    public String getFullName() {
        return fullName;
    }

    public String getImageId() {
        return imageId;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtypeDescription() {
        return subtypeDescription;
    }

    /**
     *  Markdown summary with ${name}, ${raceType.name} and ${raceType.subtype} placeholders.
     */
    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "RaceType[" + baseId + ", " + fullName + "]";
    }
}
