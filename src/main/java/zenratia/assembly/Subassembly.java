package zenratia.assembly;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenratia.shape.ShapeName;

/**
 *  One node of an assembly design: a part drawn from a shape (a blueprint), or a group when
 *  the shape is null, placed by location, orientation and scale within its parent.  Iterating
 *  it gives its children.
 */
public class Subassembly implements Iterable<Subassembly> {

    private String name;
    private ShapeName shapeName;
    /**
     * Scales only this node's own cells, not its children.
     */
    private double scale = 1;
    private Vec3d location = new Vec3d();
    private Quatd orientation = new Quatd();
    /**
     * Order is kept; both serializers write and read children in this order.
     */
    private final List<Subassembly> children = new ArrayList<>();

    public Subassembly() {
    }

    public Subassembly( String name, ShapeName shapeName ) {
        this.name = name;
        this.shapeName = shapeName;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public ShapeName getShapeName() {
        return shapeName;
    }

    public void setShapeName( ShapeName shapeName ) {
        this.shapeName = shapeName;
    }

    public double getScale() {
        return scale;
    }

    public void setScale( double scale ) {
        this.scale = scale;
    }

    /**
     *  Returns the live location; changing it moves the part.
     */
    public Vec3d getLocation() {
        return location;
    }

    public void setLocation( Vec3d location ) {
        // Replaces the object, so vectors obtained earlier from getLocation no longer move the
        // part.
        this.location = location;
    }

    /**
     *  Returns the live orientation; changing it turns the part.
     */
    public Quatd getOrientation() {
        return orientation;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void addChild( Subassembly child ) {
        children.add(child);
    }

    public void removeChild( Subassembly child ) {
        // Removes the first equal child; Subassembly does not override equals, so this goes by
        // identity.
        children.remove(child);
    }

    @Override
    public Iterator<Subassembly> iterator() {
        // The iterator walks the live list, so adding or removing children during iteration fails.
        return children.iterator();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + shapeName + "]";
    }
}
