package zenratia.client.view;

import java.util.concurrent.TimeUnit;

import com.jme3.input.event.MouseButtonEvent;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import zenratia.client.GameSessionState;
import zenratia.client.net.InGameHarness;
import zenratia.client.ui.ContainerViewState;
import zenratia.es.ContainedIn;
import zenratia.es.Holding;
import zenratia.es.ObjectName;
import zenratia.net.BlueprintData;

/**
 *  The tools of a new character through their item menu and the mouse: the
 *  empty hand on a starting object, and the Object Tool placing a saved design.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class HeldToolJobsTest {

    /** Chooses the option of the item's menu in the inventory, then returns to the game. */
    private static void itemMenu( InGameHarness game, EntityId item, String option ) throws Exception {
        // Every UI step goes through game.call so that it runs where the app state lives.
        game.call(() -> { game.session.openInventory(); return null; });
        ContainerViewState view = game.call(() -> game.app.getStateManager().getState(ContainerViewState.class));
        // The item's container decides which item view holds the menu.
        EntityId pack = game.session.getEntityData().getComponent(item, ContainedIn.class).getContainer();
        // The inventory's view for the container does not exist at once after openInventory.
        game.waitFor(() -> view.getItemView(pack) != null);
        game.call(() -> { view.getItemView(pack).runAction("itemActions", item); return null; });
        game.click(option);
        // This leaves the inventory, so the next step starts back in the game.
        game.call(() -> { game.session.trigger(GameSessionState.T_RETURN_TO_GAME); return null; });
    }

    /** The shown object model of that name, or null; on the app thread. */
    private static Spatial model( InGameHarness game, String name ) {
        for( Spatial s : game.app.getStateManager().getState(ModelViewState.class).getObjectRoot().getChildren() ) {
            // name.equals is called on the argument, so a model without objectName user data is
            // skipped rather than throwing.
            if( name.equals(s.getUserData("objectName")) ) {
                return s;
            }
        }
        return null;
    }

    /** Turns the view as the mouse does, to look at the point. */
    private static void lookAt( InGameHarness game, Vec3d point ) throws Exception {
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        MovementState movement = game.call(() -> game.app.getStateManager().getState(MovementState.class));
        // Yaw is measured from +z toward +x, and pitch is positive looking down. A point 1 below
        // and 1 ahead along z gives yaw 0 and pitch atan2(1, 1) = 0.785.
        game.call(() -> { Vec3d d = point.subtract(avatar.getEyePosition());
                          movement.setYaw(Math.atan2(d.x, d.z));
                          movement.setPitch(Math.atan2(-d.y, Math.hypot(d.x, d.z))); return null; });
    }

    private static void mouse( InGameHarness game, int button, boolean down ) throws Exception {
        game.call(() -> { GuiGlobals.getInstance().getInputMapper().onMouseButtonEvent(new MouseButtonEvent(button, down, 640, 400));
                          return null; });
    }

    @Test
    public void puttingTheToolAwayLeavesTheHandToShowDragAndActivateAStartingObject() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // The starting tool must be held before it can be put away.
        game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) != null);
        itemMenu(game, game.session.getEntityData().getComponent(game.avatar, Holding.class).getTarget(), "Put Away");
        // The hand is empty only once the client no longer sees Holding.
        game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) == null);

        // The hand's default action for the chest near the spawn shows over the cursor
        game.waitFor(() -> model(game, "Chest") != null);
        Spatial chest = game.call(() -> model(game, "Chest"));
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        EntityId id = new EntityId(chest.getUserData("oid"));
        Vec3d start = game.call(() -> models.getModelPosition(id).clone());
        // This aims at the middle of the chest's bounds and not its model origin: the position
        // plus the offset of the bound centre from the world translation.
        lookAt(game, start.add(new Vec3d(game.call(() -> chest.getWorldBound().getCenter().subtract(chest.getWorldTranslation())))));
        // A Lemur Button is also a Label, so buttons are excluded to find the cursor text.
        game.waitFor(() -> game.find(Label.class, l -> !(l instanceof Button) && "Look".equals(l.getText())) != null);

        // Alt press on it and a turn of the view drag it along
        MovementState movement = game.call(() -> game.app.getStateManager().getState(MovementState.class));
        mouse(game, 1, true);
        // A turn of 0.5 radians with the alt button down must move the chest more than half a
        // metre.
        game.call(() -> { movement.setYaw(movement.getYaw() + 0.5); return null; });
        game.waitFor(() -> models.getModelPosition(id).distance(start) > 0.5);
        mouse(game, 1, false);

        // A click activates it where it was dragged, still in view
        mouse(game, 0, true);
        mouse(game, 0, false);
        game.waitFor(() -> game.label("You see: Chest") != null);
    }

    @Test
    public void theObjectToolPlacesTheChosenSavedDesign() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // A 2x2x2 design with one filled cell, so the placed model has something to draw.
        CellArray cells = new CellArray(2, 2, 2);
        cells.setCell(0, 0, 0, 3);
        game.session.getGameSession().saveBlueprintData(new BlueprintData(null, "Stool design", "Stool", 0.25, new Vec3i(), cells, false));
        EntityData ed = game.session.getEntityData();
        // The lookup passes false, so it does not add "Object Tool" to the string index.
        EntityId tool = ed.findEntity(Filters.fieldEquals(ObjectName.class, "nameId", ed.getStrings().getStringId("Object Tool", false)),
                                      ObjectName.class);
        // The design is chosen before the tool is held, so the held tool shows "Stool".
        itemMenu(game, tool, "Use Stool");
        itemMenu(game, tool, "Hold");
        // Held, the tool shows the design it places
        game.waitFor(() -> game.find(Label.class, l -> "Stool".equals(l.getText())) != null);

        // An alt press on the ground behind the player places the design there
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        // The target is one metre along -z from the avatar's position.
        lookAt(game, game.call(() -> avatar.getPosition().add(0, 0, -1)));
        mouse(game, 1, true);
        mouse(game, 1, false);
        game.waitFor(() -> model(game, "Stool") != null);
    }
}
