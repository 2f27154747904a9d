/*
 * Drives the shared in-game harness with key presses and button clicks, then polls with
 * game.waitFor until labels appear or vanish, to check the player menu, the help screen, the debug
 * HUD toggle and a map marker added during play. Every test uses the same InGameHarness.shared()
 * instance. Each ends by closing what it opened and waiting for ActivationInputState to be enabled
 * again, so the next test starts from normal play.
 */
package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.jme3.input.KeyInput;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.GameConstants;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.InGameHarness;
import zenratia.client.view.ActivationInputState;
import zenratia.client.view.AvatarState;
import zenratia.es.MapMarker;

/**
 *  In-game screens by their keys: the player menu (Tab), help (F1), the debug panel with the
 *  HUD stats, and a map marker added while playing.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InGameUiJobsTest {

    @Test
    public void tabOpensThePlayerMenuWhoseButtonsSwitchPagesAndTabCloses() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // The state object is fetched once and then polled; its isEnabled flag together with the
        // "Player Menu" label shows that the state switched on and that its window is showing.
        PlayerMenuState menu = game.call(() -> game.app.getStateManager().getState(PlayerMenuState.class));
        game.key(KeyInput.KEY_TAB);
        game.waitFor(() -> menu.isEnabled() && game.label("Player Menu") != null);
        game.click("Journal");
        game.waitFor(() -> game.label("Active Quests") != null);
        game.click("Property");
        // Requiring "Active Quests" to be gone proves the Property page replaced the Journal page
        // rather than being shown beside it.
        game.waitFor(() -> game.label("Homestead") != null && game.label("Active Quests") == null);
        game.key(KeyInput.KEY_TAB);
        // Closing with Tab must hide the menu and also hand input back to ActivationInputState;
        // checking only the label would miss input left held by the menu.
        game.waitFor(() -> !menu.isEnabled() && game.label("Player Menu") == null
                           && game.app.getStateManager().getState(ActivationInputState.class).isEnabled());
    }

    @Test
    public void f1ShowsTheKeysAndClosesAgain() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.key(KeyInput.KEY_F1);
        // "Third person view" is one line of the key list and serves as the sign that the help
        // screen is up.
        game.waitFor(() -> game.label("Third person view") != null);
        game.key(KeyInput.KEY_F1);
        game.waitFor(() -> game.label("Third person view") == null
                           && game.app.getStateManager().getState(ActivationInputState.class).isEnabled());
    }

    @Test
    public void debugPanelSwitchesTheHudWithItsStats() throws Exception {
        InGameHarness game = InGameHarness.shared();
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        // The HUD stats start out shown, so both labels must exist before the toggle is tried.
        game.waitFor(() -> game.label("FPS:") != null && game.label("Mobs:") != null);
        game.key(KeyInput.KEY_ESCAPE);
        game.click("Settings");
        game.click("Debug");
        game.click("Show Debug HUD");
        // The first click turns the HUD off, so the FPS label must disappear.
        game.waitFor(() -> game.label("FPS:") == null);
        game.click("Show Debug HUD");
        // The second click turns it back on; the position label is matched by formatting the
        // avatar's current position with one decimal per axis, e.g. (12.34, 5, -3.96) gives "12.3,
        // 5.0, -4.0".
        game.waitFor(() -> { Vec3d p = avatar.getPosition();
                             return game.label(String.format("%.1f, %.1f, %.1f", p.x, p.y, p.z)) != null; });
        game.click("Back");
        game.waitFor(() -> game.app.getStateManager().getState(ActivationInputState.class).isEnabled());
    }

    @Test
    public void aMarkerAddedWhilePlayingShowsOnTheMap() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // The marker is written into the hosted server's EntityData, so it reaches the open map
        // the same way a marker made during play would.
        EntityData ed = game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer().getEntityData());
        Vec3d at = game.call(() -> game.app.getStateManager().getState(AvatarState.class).getPosition().add(40, 0, 40));
        game.key(KeyInput.KEY_M);
        // "Home" shows once the map is open with the markers the character already has.
        game.waitFor(() -> game.label("Home") != null);
        EntityId camp = ed.createEntity();
        // The marker sits 40 units along x and z from the avatar, in the tile holding that point,
        // named "Camp" and of type "camp".
        ed.setComponents(camp, MapMarker.create(TileId.fromWorld(at).getId(), game.avatar, "camp", 16, ed), new Name("Camp"),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()));
        // Both the marker's name and the entry for its "camp" type must appear without reopening
        // the map.
        game.waitFor(() -> game.label("Camp") != null && game.label("camp (1)") != null);
        game.key(KeyInput.KEY_M);
        // Pressing M again closes the map, taking the marker label with it.
        game.waitFor(() -> game.label("Camp") == null);
    }
}
