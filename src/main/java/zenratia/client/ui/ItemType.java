package zenratia.client.ui;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The slot footprint of an item in a container grid plus the transform that
 *  fits its model onto those slots.
 */
public class ItemType {

    private final int xSlots;
    private final int ySlots;
    private final double scale;
    private final Quatd orientation;
    private final Vec3d translation;

    public ItemType( int xSlots, int ySlots, double scale, Quatd orientation, Vec3d translation ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.scale = scale;
        this.orientation = orientation;
        this.translation = translation;
    }

    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }

    /**
     *  True if the slot x, y (relative to the item's top-left slot) is covered by
     *  the item.
     */
    public boolean contains( int x, int y ) {
        // The footprint is a full rectangle. For example, a 2x3 item covers x 0-1 and y 0-2, and
        // negative slots are outside.
        return x >= 0 && y >= 0 && x < xSlots && y < ySlots;
    }

    @Override
    public String toString() {
        return "ItemType[" + xSlots + "x" + ySlots + ", scale=" + scale
                + ", orientation=" + orientation + ", translation=" + translation + "]";
    }
}
