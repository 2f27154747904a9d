/*
 * Checks that a new character's backpack opens with I, that each of its six items lies fully
 * inside the GUI camera's view, and that dragging one item down moves it to another row on the
 * server. It first polls the client's EntityData for the container the avatar holds and then for
 * that container's items, so no key is pressed until the inventory has arrived. Screen points for
 * the mouse come from PerspectiveGuiState, which turns an item view's world point into the
 * location passed to game.mouse.
 */
package zenratia.client.ui;

import java.util.concurrent.TimeUnit;

import com.jme3.bounding.BoundingBox;
import com.jme3.input.KeyInput;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.InGameHarness;
import zenratia.es.ContainedIn;

/**
 *  The inventory (I) of a new character in a single-player world.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InventoryJobTest {

    /** True when every corner of the spatial's bounds shows within the camera's screen. */
    private static boolean onScreen( Camera cam, Spatial s ) {
        // The world bound is cast to BoundingBox, so the spatial must carry box bounds; any other
        // kind would throw ClassCastException.
        BoundingBox b = (BoundingBox)s.getWorldBound();
        // The three low bits of i pick minus or plus extent per axis, so the eight values visit
        // all eight corners; e.g. i = 5 (binary 101) gives +x, -y, +z.
        for( int i = 0; i < 8; i++ ) {
            Vector3f corner = b.getCenter().add((i & 1) == 0 ? -b.getXExtent() : b.getXExtent(),
                                                (i & 2) == 0 ? -b.getYExtent() : b.getYExtent(),
                                                (i & 4) == 0 ? -b.getZExtent() : b.getZExtent());
            Vector3f p = cam.getScreenCoordinates(corner);
            // A corner is off screen when it lies below zero or beyond the camera's width or
            // height; the depth coordinate is not checked.
            if( p.x < 0 || p.y < 0 || p.x > cam.getWidth() || p.y > cam.getHeight() ) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void iShowsTheBackpackItemsOnScreenAndDraggingOneMovesIt() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = game.session.getEntityData();
        EntitySet carried = ed.getEntities(Filters.fieldEquals(ContainedIn.class, "container", game.avatar), ContainedIn.class);
        // applyChanges inside the poll pulls in entities that arrived after the set was created;
        // without it the set would keep its first, possibly empty, contents.
        game.waitFor(() -> { carried.applyChanges(); return !carried.isEmpty(); });
        // The first entity held directly by the avatar is taken as the backpack.
        EntityId pack = carried.iterator().next().getId();
        EntitySet items = ed.getEntities(Filters.fieldEquals(ContainedIn.class, "container", pack), ContainedIn.class);
        // A new character starts with six items in the backpack, so the wait ends only once all
        // six have arrived.
        game.waitFor(() -> { items.applyChanges(); return items.size() == 6; });

        game.key(KeyInput.KEY_I);
        ContainerViewState view = game.call(() -> game.app.getStateManager().getState(ContainerViewState.class));
        PerspectiveGuiState<?> gui = game.call(() -> game.app.getStateManager().getState(PerspectiveGuiState.class));
        // Waits for views of the pack and of every item, since the loop below needs each item's
        // spatial.
        game.waitFor(() -> view.isEnabled() && view.getItemView(pack) != null
                           && items.stream().allMatch(e -> view.getItemView(e.getId()) != null));
        for( Entity e : items ) {
            assertTrue(game.call(() -> onScreen(gui.getGuiCamera(), view.getItemView(e.getId()))), "Off screen:" + e);
        }

        // Pressed on the middle of the item's slots and dragged seven rows (of 5 units, scaled by 5) down
        EntityId item = items.iterator().next().getId();
        ContainedIn start = ed.getComponent(item, ContainedIn.class);
        ItemView itemView = view.getItemView(item);
        Vector3f at = game.call(() -> { Vector2f size = itemView.getItemSize();
                                        // The grab point is the centre of the item's slot area,
                                        // half its width right and half its height down from its
                                        // local origin, turned into world space and then into a
                                        // GUI location.
                                        return gui.getGuiLocation(itemView.localToWorld(new Vector3f(size.x / 2, -size.y / 2, 0), null)); });
        int x = Math.round(at.x);
        int y = Math.round(at.y);
        game.mouse(x, y, 0, true);
        // 7 * 25 = 175 is seven rows of 5 units scaled by 5, and moving down lowers y.
        game.mouse(x, y - 7 * 25);
        // While dragged, the item view hangs from the container root; waiting for that before
        // release proves the drag really started.
        game.waitFor(() -> itemView.getParent() == view.getContainerRoot());
        game.mouse(x, y - 7 * 25, 0, false);

        // After release the view is back in a slot parent at local y -35, seven rows of -5 each.
        game.waitFor(() -> itemView.getLocalTranslation().y == -35 && itemView.getParent() != view.getContainerRoot());
        EntityData server = game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer().getEntityData());
        // The server's copy must show the item still in the pack, in its old column and in row 7,
        // so the move was sent and not only drawn.
        assertEquals(new ContainedIn(pack, start.getX(), 7), server.getComponent(item, ContainedIn.class));
    }
}
