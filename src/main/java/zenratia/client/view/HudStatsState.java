/*
 * Adds frame-rate and avatar-position readouts to the DebugHudState while enabled, and switches
 * the HUD itself on and off along with them. The fps holder also serves as the active flag: update
 * does nothing until onEnable has created the values, and onDisable sets both holders back to
 * null. Each frame adds to an elapsed time and a frame count. Once half a second has passed, it
 * publishes the rounded average rate, resets both counters and reformats the avatar position.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.DebugHudState;

/**
 *  The debug HUD switch: while enabled the DebugHudState shows, with frame rate and avatar
 *  position values added to it.
 */
public class HudStatsState extends BaseAppState {

    /**
     * Null while disabled or when onEnable found no DebugHudState; update checks it before
     * touching either holder.
     */
    private VersionedHolder<String> fps;
    private VersionedHolder<String> position;
    private float elapsed;
    private int frames;

    public HudStatsState() {
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud == null ) {
            return;
        }
        hud.setEnabled(true);
        fps = hud.createDebugValue("FPS", DebugHudState.Location.Top);
        position = hud.createDebugValue("Pos", DebugHudState.Location.Top);
    }

    @Override
    protected void onDisable() {
        DebugHudState hud = getState(DebugHudState.class);
        if( hud == null ) {
            return;
        }
        hud.removeDebugValue("FPS");
        hud.removeDebugValue("Pos");
        hud.setEnabled(false);
        fps = null;
        position = null;
    }

    /**
     *  Refreshes the values twice a second.
     */
    @Override
    public void update( float tpf ) {
        if( fps == null ) {
            return;
        }
        elapsed += tpf;
        frames++;
        // Example: 31 frames over 0.51 s publishes round(60.78) = 61.
        if( elapsed < 0.5f ) {
            return;
        }
        fps.setObject(String.valueOf(Math.round(frames / elapsed)));
        elapsed = 0;
        frames = 0;
        // The position text keeps its last value when there is no AvatarState or no position yet.
        AvatarState avatar = getState(AvatarState.class);
        Vec3d pos = avatar == null ? null : avatar.getPosition();
        if( pos != null ) {
            position.setObject(String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z));
        }
    }
}
