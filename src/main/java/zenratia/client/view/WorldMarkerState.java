package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.debug.WireBox;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import zenratia.GameConstants;

/**
 *  Outlines one world cell, the block a tool points at.  Like the rest of the scene it is
 *  placed relative to the x/z origin of the leaf the avatar stands in.
 */
public class WorldMarkerState extends BaseAppState {

    private Geometry marker;
    /**
     * Volatile so a cell set from another thread is seen by update().
     */
    private volatile Vec3i cell;

    public WorldMarkerState() {
    }

    /**
     *  Sets the world cell to outline, or null for none.
     */
    public void setMarker( Vec3i cell ) {
        // Cloned so later changes to the caller's Vec3i don't move the marker.
        this.cell = cell == null ? null : cell.clone();
    }

    @Override
    protected void initialize( Application app ) {
        // Slightly larger than the cell so it isn't hidden by the block's faces
        marker = new Geometry("worldMarker", new WireBox(0.505f, 0.505f, 0.505f));
        Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", new ColorRGBA(1, 1, 0.6f, 1));
        marker.setMaterial(mat);
        // Hidden until update() has both a cell and an avatar position.
        marker.setCullHint(Spatial.CullHint.Always);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(marker);
    }

    @Override
    protected void onDisable() {
        marker.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Read once so the null check and the placement use the same cell.
        Vec3i c = cell;
        AvatarState avatar = getState(AvatarState.class);
        Vec3d pos = avatar == null ? null : avatar.getPosition();
        // No cell or no avatar position hides the marker.
        if( c == null || pos == null ) {
            marker.setCullHint(Spatial.CullHint.Always);
            return;
        }
        // Only x and z are shifted by the leaf origin, y stays in world units.
        Vec3i origin = GameConstants.LEAF_GRID.getContainingCell(pos).getWorldOrigin();
        // The +0.5 centers the box on the cell, e.g. cell x 70 in a leaf with origin x 64 is
        // placed at 6.5.
        marker.setLocalTranslation(c.x - origin.x + 0.5f, c.y + 0.5f, c.z - origin.z + 0.5f);
        marker.setCullHint(Spatial.CullHint.Inherit);
    }
}
