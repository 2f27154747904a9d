package zenratia.es;

import com.jme3.math.ColorRGBA;

/**
 * A character's hair colour; the given colour is copied.
 */
public class HairColor extends ValueComponent {

    private ColorRGBA color;

    protected HairColor() { // for serialization
    }

    public HairColor( ColorRGBA color ) {
        this.color = color.clone();
    }

    public ColorRGBA getColor() {
        // Returns a copy so the caller cannot change the stored colour; null when unset.
        return color == null ? null : color.clone();
    }
}
