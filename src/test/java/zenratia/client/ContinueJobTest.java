package zenratia.client;

import org.junit.jupiter.api.Test;

import zenratia.client.net.InGameHarness;
import zenratia.client.net.LobbyState;

/**
 *  Continue: a played single player game is offered again from the main menu
 *  after leaving the world, and continuing it brings back its lobby.
 */
public class ContinueJobTest {

    @Test
    public void continueReturnsToTheLastGame() throws Exception {
        // The harness is shared, so this game is the one left by earlier tests.
        InGameHarness h = InGameHarness.shared();
        // The harness started the game without the menu, which hides itself when it hands off
        h.call(() -> { h.app.getStateManager().getState(MainMenuState.class).setEnabled(false); return true; });
        // Leaving the world must bring the main menu back and record the game as the last one.
        h.call(() -> { h.session.exit(); return true; });
        h.waitFor(() -> h.app.getStateManager().getState(MainMenuState.class).isEnabled());

        // Found by the button's label text.
        h.click("Continue Last Game");
        h.waitFor(() -> { LobbyState lobby = h.app.getStateManager().getState(LobbyState.class);
                          return lobby != null && lobby.isEnabled(); });
    }
}
