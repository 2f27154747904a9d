package zenratia.character;

import com.jme3.math.ColorRGBA;

/**
 *  Default body settings for characters of one race: skin and hair colour.
 */
public class BodyConfig {

    /**
     * The section id from the definition text; only toString uses it.
     */
    private final String id;
    private final String raceType;
    private final ColorRGBA skinColor;
    private final ColorRGBA hairColor;

    /**
     * Nothing is checked here; a null colour fails only when its getter clones it.
     */
    public BodyConfig( String id, String raceType, ColorRGBA skinColor, ColorRGBA hairColor ) {
        this.id = id;
        this.raceType = raceType;
        this.skinColor = skinColor;
        this.hairColor = hairColor;
    }

    public String getRaceType() {
        return raceType;
    }

    /**
     *  Returns a copy, so callers may change it.
     */
    public ColorRGBA getSkinColor() {
        return skinColor.clone();
    }

    /**
     *  Returns a copy, so callers may change it.
     */
    public ColorRGBA getHairColor() {
        return hairColor.clone();
    }

    @Override
    public String toString() {
        return "BodyConfig[" + id + ", race:" + raceType + ", skin:" + skinColor + ", hair:" + hairColor + "]";
    }
}
