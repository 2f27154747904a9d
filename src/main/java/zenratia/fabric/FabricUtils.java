package zenratia.fabric;

/**
 *  Packs a swatch (shape index and fabric type index) into one clothing cell value and back.
 *  The fabric takes bits 0-15 and the shape bits 16-23; fabric ids start at 1, so a placed
 *  swatch is never 0, the empty cell.
 */
public class FabricUtils {

    private static final int FABRIC_MASK = 0xffff;
    private static final int SHAPE_SHIFT = 16;
    private static final int SHAPE_MASK = 0xff;

    public static int toCell( int shape, int fabric ) {
        // Shape keeps 8 bits and fabric 16, and higher bits are dropped; shape 2 with fabric 5
        // gives 0x00020005.
        return ((shape & SHAPE_MASK) << SHAPE_SHIFT) | (fabric & FABRIC_MASK);
    }

    public static int toFabric( int cell ) {
        return cell & FABRIC_MASK;
    }

    public static int toShape( int cell ) {
        // Bits 24-31 are never read.
        return (cell >>> SHAPE_SHIFT) & SHAPE_MASK;
    }
}
