package zenratia.client.ui.clothing;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.simsilica.lemur.ListBox;
import com.simsilica.mathd.Vec3i;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.ui.EditorTestApp;
import zenratia.client.ui.edit.EditHistory;
import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricUtils;

/**
 *  Player menu → Clothing: swatches placed, undone, saved, listed, reopened (and painted),
 *  copied, exported and imported against the stand-in server.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
public class ClothingJobTest {

    @TempDir
    Path temp;

    @Test
    public void designIsPaintedSavedReopenedCopiedExportedAndImported() throws Exception {
        try( EditorTestApp t = new EditorTestApp(temp.toFile()) ) {
            ClothingSelectorState selector = new ClothingSelectorState();
            ClothingEditorState editor = new ClothingEditorState();
            t.attach(selector, editor);
            t.call(() -> { selector.setEnabled(true); return null; });
            ListBox<?> list = EditorTestApp.field(selector, "clothingList");
            EditHistory history = EditorTestApp.field(editor, "history");
            ClothingBuilder builder = EditorTestApp.field(editor, "builder");
            ClothingPainter painter = EditorTestApp.field(editor, "painter");
            int swatch = FabricUtils.toCell(1, 2);

            // New: two swatches on one column, the second undone, then saved
            t.call(() -> { selector.newClothing(); return null; });
            int empty = t.call(() -> paint(painter));
            t.call(() -> {
                history.accept(new SwatchEdit(builder, new Vec3i(3, 20, 0), swatch));
                history.accept(new SwatchEdit(builder, new Vec3i(3, 20, 0), FabricUtils.toCell(0, 1)));
                assertTrue(editor.undo());
                return null;
            });
            int painted = t.call(() -> paint(painter));
            assertNotEquals(empty, painted);
            t.call(() -> { editor.save(); return null; });
            t.waitFor(() -> list.getModel().size() == 1);

            // A new design shows an empty texture, reopening the saved one paints it again
            t.call(() -> { selector.newClothing(); return null; });
            assertEquals(empty, (int)t.call(() -> paint(painter)));
            t.call(() -> { editor.doBack(); list.getSelectionModel().setSelection(0); return null; });
            t.call(() -> { selector.editClothing(); return null; });
            assertEquals(painted, (int)t.call(() -> paint(painter)));
            assertEquals(swatch, builder.getTopValue(3, 20));

            // Export, then import the file as one edit over a copy
            File exported = new File("clothing", "New Clothing-Object.clothing");
            try {
                t.call(() -> {
                    editor.exportCurrent();
                    selector.copyClothing();
                    history.accept(new SwatchEdit(builder, new Vec3i(3, 20, 0)));
                    assertEquals(0, builder.getTopValue(3, 20));
                    editor.importFile(exported);
                    assertEquals(swatch, builder.getTopValue(3, 20));
                    editor.save();
                    return null;
                });
            } finally {
                exported.delete();
                new File("clothing").delete();
            }
            t.waitFor(() -> list.getModel().size() == 2 && "New Clothing Copy".equals(String.valueOf(list.getModel().get(1))));
        }
    }

    /** A checksum of the painted diffuse texture. */
    private static int paint( ClothingPainter painter ) {
        return painter.getDiffuseTexture().getImage().getData(0).duplicate().rewind().hashCode();
    }
}
