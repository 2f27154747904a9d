package zenratia.client.ui.bp;

import zenratia.client.ui.edit.Edit;

/**
 *  Turns the carved-materials flag of the edited blueprint on or off; undo puts back the flag
 *  the editor had before.
 */
public class IsCarvedEdit implements Edit {

    private BlueprintEditorState editor;
    private boolean carved;
    private boolean previous;

    public IsCarvedEdit( BlueprintEditorState editor, boolean carved ) {
        this.editor = editor;
        this.carved = carved;
        // Captured here as well, so an undo before any doEdit restores the current flag.
        this.previous = editor.isCarved();
    }

    @Override
    public String toDisplay() {
        return "carved:" + carved;
    }

    @Override
    public void doEdit() {
        // Read again on each doEdit, so a redo restores the flag as it was just before that redo,
        // not at construction.
        this.previous = editor.isCarved();
        editor.setCarved(carved);
    }

    @Override
    public void undoEdit() {
        editor.setCarved(previous);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
