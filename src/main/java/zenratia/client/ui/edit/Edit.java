package zenratia.client.ui.edit;

/**
 *  One undoable change made in an editor.  EditHistory runs doEdit() when the
 *  edit is added and again on redo, and undoEdit() to take it back.
 */
public interface Edit {

    /** A short text describing the edit for display. */
    String toDisplay();

    /**
     * Runs when added and on every redo, so it can run more than once.
     */
    void doEdit();

    void undoEdit();
}
