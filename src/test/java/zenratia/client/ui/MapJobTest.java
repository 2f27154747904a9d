package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.input.InputState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;

/**
 *  The map (M) zooms with the wheel within its limits and shows the
 *  character's markers by type, each type switched off and on.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class MapJobTest {

    @Test
    public void mapZoomsAndMarkerTypesSwitchOffAndOn() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.call(() -> { game.session.toggleMap(); return null; });
        MapViewState map = game.call(() -> game.app.getStateManager().getState(MapViewState.class));
        game.waitFor(map::isEnabled);
        double start = game.call(() -> map.getWorldRadiusRef().get());
        game.call(() -> { map.changeZoom(InputState.Positive); return null; });
        assertEquals(start * 0.9, game.call(() -> map.getWorldRadiusRef().get()), 1);

        game.waitFor(() -> game.label("spawn (1)") != null && game.label("Home") != null);
        game.call(() -> { ((Checkbox)game.label("spawn (1)")).getModel().setChecked(false); return null; });
        game.waitFor(() -> game.label("Home") == null);
        game.call(() -> { ((Checkbox)game.label("spawn (1)")).getModel().setChecked(true); return null; });
        game.waitFor(() -> game.label("Home") != null);
    }
}
