package zenratia.es;

import com.jme3.math.ColorRGBA;

/**
 * A character's skin colour; the given colour is copied.
 */
public class SkinColor extends ValueComponent {

    private ColorRGBA color;

    protected SkinColor() { // for serialization
    }

    public SkinColor( ColorRGBA color ) {
        this.color = color.clone();
    }

    public ColorRGBA getColor() {
        // Returns a copy so the caller cannot change the stored colour; null when unset.
        return color == null ? null : color.clone();
    }
}
