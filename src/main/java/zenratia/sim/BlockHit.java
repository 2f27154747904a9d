package zenratia.sim;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.io.Serializable;

/**
 *  Where the player's view hit the world's blocks: the hit point, the block
 *  cell, its block type and raw cell value, and the face normal.  Sent to the
 *  server as an action argument.
 */
public class BlockHit implements Serializable {

    public Vec3d point;
    public Vec3i block;
    public int type;
    public int cellValue;
    public Vec3d normal;

    /**
     * The vectors are stored as passed, not copied, so changing them afterwards changes this hit.
     */
    public BlockHit( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal ) {
        this.point = point;
        this.block = block;
        this.type = type;
        this.cellValue = cellValue;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "BlockHit[point=" + point + ", block=" + block + ", type=" + type
                + ", cellValue=" + cellValue + ", normal=" + normal + "]";
    }
}
