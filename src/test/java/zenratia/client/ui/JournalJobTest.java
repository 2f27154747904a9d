/*
 * Opens the journal over the inventory with J, clicks the "Getting Started" quest by pressing and
 * releasing the mouse at the middle of its label, then switches between the quest's details and
 * its description.
 */
package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.jme3.input.KeyInput;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import zenratia.client.net.InGameHarness;

/**
 *  The journal (J) lists the active quests and shows the chosen one, its
 *  description, and back.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class JournalJobTest {

    @Test
    public void choosingAQuestShowsItAndItsDescription() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // Opened from the inventory, and the quest clicked with the mouse
        game.key(KeyInput.KEY_I);
        // The inventory must be up first, because this test opens the journal from it rather than
        // from play.
        game.waitFor(() -> game.app.getStateManager().getState(ContainerViewState.class).isEnabled());
        game.key(KeyInput.KEY_J);
        game.waitFor(() -> game.label("Active Quests") != null && game.label("Getting Started") != null
                           && game.label("Getting Started").getSize().x > 0);
        Vector3f at = game.call(() -> { Label quest = game.label("Getting Started");
                                        // The click point is the label's centre: half its width
                                        // right and half its height down from its world
                                        // translation.
                                        return quest.getWorldTranslation().add(quest.getSize().x / 2, -quest.getSize().y / 2, 0); });
        game.mouse((int)at.x, (int)at.y, 0, true);
        game.mouse((int)at.x, (int)at.y, 0, false);
        game.waitFor(() -> game.label("Look in your backpack") != null);
        game.click("Description");
        // The description replaces the details, so the details text must be gone.
        game.waitFor(() -> game.label("Every traveller") != null && game.label("Look in your backpack") == null);
        game.click("Back");
        // Back returns to the quest's details.
        game.waitFor(() -> game.label("Look in your backpack") != null);
    }
}
