package zenratia.client.ui;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;

import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.input.InputState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;

/**
 *  The map (M) shows the land around the player, zooms with the wheel within
 *  its limits and shows the character's markers by type, each type switched off and on.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class MapJobTest {

    /** True when the shown map terrain picture has many colours, not one flat one. */
    private static boolean showsLand( InGameHarness game ) {
        // More than one mapTerrain geometry can exist. The shown one is the one whose parent is
        // not culled Always.
        Geometry terrain = game.find(Geometry.class, g -> "mapTerrain".equals(g.getName())
                                                          && g.getParent().getCullHint() != Spatial.CullHint.Always);
        ByteBuffer data = ((Texture)terrain.getMaterial().getParam("ColorMap").getValue()).getImage().getData(0);
        // The image is read as 4-byte pixels. A flat picture has one value, and counting stops
        // once 16 distinct ones are found.
        return IntStream.range(0, data.limit() / 4).map(i -> data.getInt(i * 4)).distinct().limit(16).count() == 16;
    }

    @Test
    public void mapShowsLandZoomsAndMarkerTypesSwitchOffAndOn() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.call(() -> { game.session.toggleMap(); return null; });
        MapViewState map = game.call(() -> game.app.getStateManager().getState(MapViewState.class));
        game.waitFor(map::isEnabled);
        game.waitFor(() -> showsLand(game));
        double start = game.call(() -> map.getWorldRadiusRef().get());
        game.call(() -> { map.changeZoom(InputState.Positive); return null; });
        // One step of zooming in shrinks the radius by a tenth, so 100 becomes 90, within 1 unit.
        assertEquals(start * 0.9, game.call(() -> map.getWorldRadiusRef().get()), 1);

        game.waitFor(() -> game.label("spawn (1)") != null && game.label("Home") != null);
        // The label found here is the type's Checkbox. Unchecking the spawn type hides its
        // markers, "Home" among them.
        game.call(() -> { ((Checkbox)game.label("spawn (1)")).getModel().setChecked(false); return null; });
        game.waitFor(() -> game.label("Home") == null);
        game.call(() -> { ((Checkbox)game.label("spawn (1)")).getModel().setChecked(true); return null; });
        game.waitFor(() -> game.label("Home") != null);
    }
}
