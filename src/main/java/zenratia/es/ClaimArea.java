package zenratia.es;

import com.simsilica.mathd.Vec3i;

/**
 * The block area of a land claim: min inclusive, max exclusive. A claim covers whole
 * columns, so contains() checks x and z only.
 */
public class ClaimArea extends ValueComponent {

    private Vec3i min;
    private Vec3i max;

    protected ClaimArea() { // for serialization
    }

    public ClaimArea( Vec3i min, Vec3i max ) {
        // Cloned so later changes to the caller's vectors don't move the claim; a null argument
        // throws here.
        this.min = min.clone();
        this.max = max.clone();
    }

    public boolean contains( Vec3i loc ) {
        // y is ignored; e.g. min x 0, max x 16 holds x 15 but not x 16.
        return loc.x >= min.x && loc.x < max.x && loc.z >= min.z && loc.z < max.z;
    }

    public int getSizeX() {
        return max.x - min.x;
    }

    public int getSizeZ() {
        return max.z - min.z;
    }

    /**
     * The claimed ground area in square metres (blocks).
     */
    public int getArea() {
        // E.g. a 16 by 16 claim covers 256 blocks.
        return getSizeX() * getSizeZ();
    }

    public Vec3i getMin() {
        // Null only on an instance built by the serialization constructor and never filled in.
        return min == null ? null : min.clone();
    }

    public Vec3i getMax() {
        return max == null ? null : max.clone();
    }
}
