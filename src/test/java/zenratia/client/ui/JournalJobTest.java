package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.simsilica.lemur.ListBox;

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
        game.call(() -> { game.session.toggleJournal(); return null; });
        game.waitFor(() -> game.label("Getting Started") != null && game.label("Active Quests") != null);
        game.call(() -> { game.find(ListBox.class, l -> true).getSelectionModel().setSelection(0); return null; });
        game.waitFor(() -> game.label("Look in your backpack") != null);
        game.click("Description");
        game.waitFor(() -> game.label("Every traveller") != null && game.label("Look in your backpack") == null);
        game.click("Back");
        game.waitFor(() -> game.label("Look in your backpack") != null);
    }
}
