package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;
import zenratia.es.ContainedIn;

/**
 *  The inventory (I) of a new character in a single-player world.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InventoryJobTest {

    @Test
    public void inventoryShowsTheBackpackAndADropMovesAnItem() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = game.session.getEntityData();
        EntitySet carried = ed.getEntities(Filters.fieldEquals(ContainedIn.class, "container", game.avatar), ContainedIn.class);
        game.waitFor(() -> { carried.applyChanges(); return !carried.isEmpty(); });
        EntityId pack = carried.iterator().next().getId();
        EntitySet items = ed.getEntities(Filters.fieldEquals(ContainedIn.class, "container", pack), ContainedIn.class);
        game.waitFor(() -> { items.applyChanges(); return items.size() == 3; });
        EntityId item = items.iterator().next().getId();

        game.call(() -> { game.session.openInventory(); return null; });
        ContainerViewState view = game.call(() -> game.app.getStateManager().getState(ContainerViewState.class));
        game.waitFor(() -> view.isEnabled() && view.getItemView(pack) != null && view.getItemView(item) != null);

        game.call(() -> { view.getItemView(pack).runAction("drop", item, 4, 2); return null; });
        game.waitFor(() -> view.getItemView(item).getLocalTranslation().x == 20
                           && view.getItemView(item).getLocalTranslation().y == -10);
        ContainedIn in = ed.getComponent(item, ContainedIn.class);
        assertEquals(4, in.getX());
        assertEquals(2, in.getY());
    }
}
