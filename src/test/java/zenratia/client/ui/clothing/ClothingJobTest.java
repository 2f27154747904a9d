package zenratia.client.ui.clothing;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.ListBox;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.net.InGameHarness;
import zenratia.client.ui.edit.EditHistory;
import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricUtils;

/**
 *  Tab → Clothing: swatches placed, undone, saved, listed, reopened (and painted), exported (X),
 *  copied and imported (Ctrl+X).
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class ClothingJobTest {

    @Test
    public void designIsPaintedSavedReopenedExportedCopiedAndImported() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.key(KeyInput.KEY_TAB);
        game.click("Clothing");
        ListBox<?> list = game.list("Your Clothings:");
        ClothingEditorState editor = game.call(() -> game.app.getStateManager().getState(ClothingEditorState.class));
        // Private fields, read so the edits can be made and checked directly.
        EditHistory history = field(editor, "history");
        ClothingBuilder builder = field(editor, "builder");
        ClothingPainter painter = field(editor, "painter");
        Vec3i cell = new Vec3i(3, 20, 0);
        int swatch = FabricUtils.toCell(1, 2);

        // New: two swatches on one cell (as the design area's right clicks make them), the
        // second undone, then saved
        game.click("New Clothing");
        // Checksum of the design before any swatch, so the waits below can tell a repaint
        // happened.
        int empty = game.call(() -> paint(painter));
        // Both edits are made in one call on the app thread; undo then removes only the second.
        game.call(() -> { history.accept(new SwatchEdit(builder, cell, swatch));
                          history.accept(new SwatchEdit(builder, cell, FabricUtils.toCell(0, 1))); return null; });
        game.click("Undo");
        // Waits until the model and the texture both reflect the undo.
        game.waitFor(() -> builder.getTopValue(3, 20) == swatch && paint(painter) != empty);
        // Saved first: the click waits for the frames that repaint the undone swatch
        game.click("Save Clothing");
        int painted = game.call(() -> paint(painter));
        game.waitFor(() -> list.getModel().size() == 1);

        // Reopened, the saved design paints again
        game.call(() -> { list.getSelectionModel().setSelection(0); return null; });
        game.click("Edit Clothing");
        // The reopened design must paint exactly what was saved.
        game.waitFor(() -> paint(painter) == painted);

        // Exported with X, then imported with Ctrl+X as one edit over a copy with the swatch removed
        File exported = new File("clothing", "New Clothing-Object.clothing");
        try {
            game.key(KeyInput.KEY_X);
            assertTrue(exported.exists());
            game.click("Back to Selection");
            game.click("Copy Clothing");
            // The removal goes through the history, so the import after it is a separate edit.
            game.call(() -> { history.accept(new SwatchEdit(builder, cell)); return null; });
            assertEquals(0, (int)game.call(() -> builder.getTopValue(3, 20)));
            game.press(KeyInput.KEY_LCONTROL, true);
            game.key(KeyInput.KEY_X);
            game.press(KeyInput.KEY_LCONTROL, false);
            ListBox<?> files = game.list("Clothing File Selector");
            // The file is chosen by identity, not by position.
            game.call(() -> { files.getSelectionModel().setSelection(files.getModel().indexOf(exported)); return null; });
            game.click("Select");
            game.waitFor(() -> builder.getTopValue(3, 20) == swatch);
            game.click("Save Clothing");
        } finally {
            InGameHarness.deleteFolder("clothing");
        }
        // The copy is saved under its own name after the original.
        game.waitFor(() -> list.getModel().size() == 2 && "New Clothing Copy".equals(String.valueOf(list.getModel().get(1))));
    }

    /** A private field of the editor: the edit history and the design the design area paints. */
    @SuppressWarnings("unchecked")
    private static <T> T field( Object owner, String name ) throws Exception {
        // getDeclaredField sees only fields declared in the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(owner);
    }

    /** A checksum of the painted diffuse texture. */
    private static int paint( ClothingPainter painter ) {
        // ByteBuffer.hashCode covers only the bytes left after the position. The duplicate leaves
        // the texture's buffer untouched, and rewind makes the whole image count.
        return painter.getDiffuseTexture().getImage().getData(0).duplicate().rewind().hashCode();
    }
}
