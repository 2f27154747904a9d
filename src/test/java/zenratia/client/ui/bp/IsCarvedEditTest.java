package zenratia.client.ui.bp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class IsCarvedEditTest {

    /** Keeps only the carved flag, without the GUI the real editor builds in initialize(). */
    static class FlagEditor extends BlueprintEditorState {
        boolean flag;

        @Override
        protected void setCarved( boolean carved ) {
            flag = carved;
        }

        @Override
        public boolean isCarved() {
            return flag;
        }
    }

    @Test
    public void carvedEditSetsFlagAndUndoRestoresIt() {
        FlagEditor editor = new FlagEditor();
        IsCarvedEdit edit = new IsCarvedEdit(editor, true);
        edit.doEdit();
        assertTrue(editor.isCarved());
        edit.undoEdit();
        assertFalse(editor.isCarved());
        edit.doEdit();
        assertTrue(editor.isCarved());
    }
}
