/*
 * Selects the owned claim on the player menu's Property page, places it, waits for its ClaimArea
 * and its marker's model, then asks to retrieve it, first declining and then confirming. Every
 * check reads the client's EntityData, so each wait covers the round trip through the server.
 */
package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.ListBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;
import zenratia.client.view.ModelViewState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.OwnedBy;
import zenratia.es.SkinColor;

/**
 *  Property management lists the owned claim, places it, and retrieves it
 *  after the user confirms.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class PropertyJobTest {

    @Test
    public void claimIsPlacedAndRetrievedAfterConfirming() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.call(() -> { game.session.openPlayerMenu();
                          game.app.getStateManager().getState(PlayerMenuState.class).selectSubmenu("Property"); return null; });
        game.waitFor(() -> game.label("Homestead") != null);
        // The first entry of the page's list is selected to show the claim's details.
        game.call(() -> { game.find(ListBox.class, l -> true).getSelectionModel().setSelection(0); return null; });
        // Waits for a value from the claim's details, which appear only after the selection.
        game.waitFor(() -> game.label("4096") != null);
        // The claim is the entity owned by the avatar; findEntity returns one match.
        EntityId claim = game.session.getEntityData().findEntity(Filters.fieldEquals(OwnedBy.class, "owner", game.avatar), OwnedBy.class);

        game.click("Place Property");
        // Placing gives the claim a ClaimArea.
        game.waitFor(() -> game.session.getEntityData().getComponent(claim, ClaimArea.class) != null);
        // The claim's marker shows in the shape its type names
        game.waitFor(() -> { EntityId marker = game.session.getEntityData().findEntity(Filters.fieldEquals(ClaimMarker.class, "claim", claim),
                                                                                       ClaimMarker.class);
                             // The marker entity points at the claim through ClaimMarker, and
                             // ModelViewState must have built a model for it.
                             return marker != null && game.app.getStateManager().getState(ModelViewState.class).getModel(marker) != null; });
        game.call(() -> { game.session.openPlayerMenu();
                          game.app.getStateManager().getState(PlayerMenuState.class).selectSubmenu("Property");
                          // The page is opened again and the claim selected again before
                          // retrieving.
                          game.find(ListBox.class, l -> true).getSelectionModel().setSelection(0); return null; });
        game.click("Retrieve Property");
        // "No" declines the confirmation, so the claim must stay placed.
        game.click("No");
        // A change asked of the server after "No" comes back after anything "No" would have sent
        SkinColor mark = new SkinColor(new ColorRGBA(0.1f, 0.2f, 0.3f, 1));
        // The skin colour change goes to the server after "No"; once it shows on the client,
        // anything "No" sent has been handled too.
        game.session.getGameSession().runAction(game.avatar, "setSkinColor", mark);
        game.waitFor(() -> mark.equals(game.session.getEntityData().getComponent(game.avatar, SkinColor.class)));
        // The claim still has its area, so "No" removed nothing.
        assertNotNull(game.session.getEntityData().getComponent(claim, ClaimArea.class));
        game.click("Retrieve Property");
        game.click("Yes");
        // Confirming with "Yes" takes the ClaimArea off the claim.
        game.waitFor(() -> game.session.getEntityData().getComponent(claim, ClaimArea.class) == null);
    }
}
