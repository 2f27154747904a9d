package zenratia.shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A shape id: a name and a type (the text after the last '.', e.g. "x.carved.blocks" is name
 * "x.carved" of type "blocks"), plus optional add-ons such as "ffc080.sc" (skin colour),
 * "402010.hc" (hair colour) or "abc.fab" (clothing cells), joined by '&' in the composite string:
 * "Models/Characters/human.gltf&ffc080.sc&402010.hc".
 */
public final class ShapeName {

    /**
     * This is also used as a String.split pattern. '&' is not a regex metacharacter, so it splits
     * literally.
     */
    public static final String ADD_ON_SEPARATOR = "&";

    private final String type;
    private final String name;
    private final List<ShapeName> addOns;

    public ShapeName( String type, String name, ShapeName... addOns ) {
        this(type, name, Arrays.asList(addOns));
    }

    public ShapeName( String type, String name, List<ShapeName> addOns ) {
        this.type = type;
        this.name = Objects.requireNonNull(name, "name");
        // Copied, so later changes to the caller's list or array do not reach this name.
        this.addOns = Collections.unmodifiableList(new ArrayList<>(addOns));
    }

    /**
     * Parses a composite string; a part without '.' has a null type.
     */
    public static ShapeName parse( String composite ) {
        // Empty parts are skipped, so "a.blocks&&ffc080.sc" has one add-on. A leading '&' gives a
        // main part with an empty name.
        String[] parts = composite.split(ADD_ON_SEPARATOR);
        List<ShapeName> addOns = new ArrayList<>();
        for( int i = 1; i < parts.length; i++ ) {
            if( !parts[i].isEmpty() ) {
                addOns.add(parseSingle(parts[i], Collections.emptyList()));
            }
        }
        return parseSingle(parts[0], addOns);
    }

    private static ShapeName parseSingle( String s, List<ShapeName> addOns ) {
        int split = s.lastIndexOf('.');
        // A dot inside a directory name is not a type separator.
        if( split < 0 || s.indexOf('/', split) >= 0 ) {
            return new ShapeName(null, s, addOns);
        }
        // "x.carved.blocks" splits at the last dot into "x.carved" and "blocks". A trailing dot
        // gives an empty type.
        return new ShapeName(s.substring(split + 1), s.substring(0, split), addOns);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<ShapeName> getAddOns() {
        return addOns;
    }

    /**
     * Returns the name with its type: "name.type", or just the name when there is no type.
     */
    public String getFullName() {
        return type == null ? name : name + "." + type;
    }

    /**
     * Returns the full name followed by each add-on's full name, the form parse() reads.
     */
    public String toCompositeString() {
        StringBuilder sb = new StringBuilder(getFullName());
        for( ShapeName addOn : addOns ) {
            // Parse gives add-ons no add-ons of their own, so nested add-ons come back flattened
            // into the top-level list.
            sb.append(ADD_ON_SEPARATOR).append(addOn.toCompositeString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof ShapeName) ) {
            return false;
        }
        ShapeName other = (ShapeName)o;
        // Add-on order counts: the same add-ons in another order make a different name.
        return Objects.equals(type, other.type) && name.equals(other.name) && addOns.equals(other.addOns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, addOns);
    }

    @Override
    public String toString() {
        return toCompositeString();
    }
}
