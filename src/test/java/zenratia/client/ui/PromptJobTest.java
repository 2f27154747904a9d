/*
 * Covers server prompts shown by UserPromptState: one test opens an item's option menu from the
 * inventory, picks "Look" and waits for the reply text, and the other opens prompts directly and
 * checks they close when the container view clears its popups or when the session returns to the
 * game. The item is found through ContainedIn links in the client's EntityData: the avatar holds
 * the pack and the pack holds the items.
 */
package zenratia.client.ui;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.simsilica.action.Option;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import zenratia.client.GameSessionState;
import zenratia.client.net.InGameHarness;
import zenratia.es.ContainedIn;

/**
 *  A server prompt with options (an item's menu) shows, and choosing an
 *  option sends it and shows the server's message.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class PromptJobTest {

    @Test
    public void itemMenuOptionRunsAndItsAnswerShows() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = game.session.getEntityData();
        // Polls until the pack has arrived; the lookups below run once and rely on it.
        game.waitFor(() -> ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", game.avatar), ContainedIn.class) != null);
        EntityId pack = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", game.avatar), ContainedIn.class);
        // findEntity gives one matching item, which is enough since only its menu is used.
        EntityId item = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", pack), ContainedIn.class);

        game.call(() -> { game.session.openInventory(); return null; });
        ContainerViewState view = game.call(() -> game.app.getStateManager().getState(ContainerViewState.class));
        game.waitFor(() -> view.getItemView(pack) != null);
        // Running "itemActions" on the pack's view asks the server for that item's menu.
        game.call(() -> { view.getItemView(pack).runAction("itemActions", item); return null; });
        game.click("Look");
        game.waitFor(() -> game.label("You see: ") != null);
        // The menu's button must also go away once an option is chosen.
        game.waitFor(() -> game.find(com.simsilica.lemur.Button.class, b -> "Look".equals(b.getText())) == null);
    }

    @Test
    public void promptsWithCloseOptionsAllCloseWhenClearedOrTheirScreenCloses() throws Exception {
        InGameHarness game = InGameHarness.shared();
        UserPromptState prompts = game.call(() -> game.app.getStateManager().getState(UserPromptState.class));
        ContainerViewState view = game.call(() -> game.app.getStateManager().getState(ContainerViewState.class));
        // Prompts about the player and about another entity
        Runnable open = () -> {
            // One prompt targets the avatar and one the other entity with id 1, so closing must
            // cover both kinds of target.
            for( EntityId target : new EntityId[] { game.avatar, new EntityId(1) } ) {
                // Each prompt has an empty option list and a single "Leave" close option.
                prompts.updateOptions(target, new ArrayList<>(), new Option<>(target, "Leave", "look"));
            }
        };
        game.call(() -> { game.session.openInventory(); open.run(); return null; });
        game.waitFor(() -> game.find(Button.class, b -> "Leave".equals(b.getText())) != null);
        // As a click on an item does before asking for its menu
        game.call(() -> { view.clearPopups(); return null; });
        game.waitFor(() -> game.find(Button.class, b -> "Leave".equals(b.getText())) == null);

        // The prompts are opened again to test the second way of closing them.
        game.call(() -> { open.run(); return null; });
        game.waitFor(() -> game.find(Button.class, b -> "Leave".equals(b.getText())) != null);
        // Returning to the game closes the inventory screen; the prompts must close with it and
        // UserPromptState must be disabled.
        game.call(() -> { game.session.trigger(GameSessionState.T_RETURN_TO_GAME); return null; });
        game.waitFor(() -> !prompts.isEnabled() && game.find(Button.class, b -> "Leave".equals(b.getText())) == null);
    }
}
