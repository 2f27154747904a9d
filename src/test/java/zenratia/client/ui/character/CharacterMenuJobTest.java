/*
 * Drives the shared in-game harness through the player menu's Character submenu: a saved clothing
 * design shows up as an entity whose parent is the avatar, is worn from the first list and removed
 * from the second, and then the skin colour is changed through the colour chooser. Each step acts
 * on the UI inside game.call and then polls the entity data with waitFor until the expected
 * component appears, changes or goes away.
 */
package zenratia.client.ui.character;

import java.util.concurrent.TimeUnit;

import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Slider;
import com.simsilica.mblock.CellArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import zenratia.client.net.InGameHarness;
import zenratia.client.ui.PlayerMenuState;
import zenratia.es.ClothingInfo;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.net.ClothingData;

/**
 *  The character menu wears and removes clothing and changes the avatar's
 *  skin colour.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class CharacterMenuJobTest {

    @Test
    public void clothingIsWornAndRemovedAndSkinColourChanges() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // The tunic is saved before the menu opens, so the clothing list already has it to show.
        game.session.getGameSession().saveClothingData(new ClothingData(null, "Tunic", "Tunic", new CellArray(2, 2, 2)));
        // Opening the menu and choosing the submenu run together in one call.
        game.call(() -> { game.session.openPlayerMenu();
                          game.app.getStateManager().getState(PlayerMenuState.class).selectSubmenu("Character"); return null; });
        // A character with no skin colour is given the default on opening.
        game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, SkinColor.class) != null);
        // Waiting for the label first gives the clothing entity time to arrive before findEntity
        // looks it up by its parent, the avatar.
        game.waitFor(() -> game.label("Tunic") != null);
        EntityId tunic = game.session.getEntityData().findEntity(Filters.fieldEquals(ClothingInfo.class, "parent", game.avatar), ClothingInfo.class);

        // The first list is the clothing to choose from, the second what is worn.
        game.call(() -> { game.find(ListBox.class, l -> true).getSelectionModel().setSelection(0); return null; });
        game.click("Wear");
        game.waitFor(() -> game.session.getEntityData().getComponent(tunic, WornBy.class) != null);
        // The worn list is taken as any ListBox other than the one find returns first, which
        // relies on find returning the same first list each time and on the menu holding just
        // these two lists.
        ListBox<?> worn = game.call(() -> game.find(ListBox.class, l -> l != game.find(ListBox.class, x -> true)));
        game.waitFor(() -> worn.getModel().size() == 1);
        game.call(() -> { worn.getSelectionModel().setSelection(0); return null; });
        game.click("Remove");
        game.waitFor(() -> game.session.getEntityData().getComponent(tunic, WornBy.class) == null);

        // The colour button is found by its element id; buttons without one return null, hence the
        // null check.
        game.call(() -> { game.find(Button.class, b -> b.getElementId() != null
                                    && "form.value.color.button".equals(b.getElementId().getId())).click(); return null; });
        game.waitFor(() -> game.find(ColorChooser.class, c -> true) != null);
        // The first slider's value should end up as the red channel of the avatar's SkinColor;
        // comparing floats with == works here because 0.25 is exact in binary.
        game.call(() -> { game.find(Slider.class, s -> true).getModel().setValue(0.25); return null; });
        game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, SkinColor.class).getColor().r == 0.25f);
    }
}
