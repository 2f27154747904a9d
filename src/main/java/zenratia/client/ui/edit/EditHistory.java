package zenratia.client.ui.edit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The undo/redo list of an editor.  Added edits are applied at once; at most
 *  'limit' edits can be undone, the oldest are forgotten (but stay applied).
 *  Every change bumps the version so views can watch it through a reference.
 */
public class EditHistory implements VersionedObject<EditHistory>, Consumer<Edit> {

    static Logger log = LoggerFactory.getLogger(EditHistory.class);

    private final int limit;
    private final Deque<Edit> undoList = new ArrayDeque<>();
    private final Deque<Edit> redoList = new ArrayDeque<>();
    private int editCount;
    private long version;

    public EditHistory( int limit ) {
        this.limit = limit;
    }

    /**
     *  Applies the edit and records it as the newest one.  Anything that could have
     *  been redone is dropped.
     */
    public void addEdit( Edit edit ) {
        if( log.isTraceEnabled() ) {
            log.trace("addEdit(" + edit.toDisplay() + ")");
        }
        // Applied before recording, so if doEdit throws nothing is added and the redo list stays.
        edit.doEdit();
        undoList.push(edit);
        // Redo edits were undone from a state that this edit has now changed, so they cannot be
        // replayed.
        redoList.clear();
        // push adds at the front, so the back holds the oldest edits. With a limit of 0, edits
        // apply but can never be undone.
        while( undoList.size() > limit ) {
            undoList.removeLast();
        }
        editCount++;
        version++;
    }

    /** Same as addEdit(). */
    @Override
    public void accept( Edit edit ) {
        addEdit(edit);
    }

    /** Takes back the newest applied edit; false if there is none. */
    public boolean undo() {
        if( undoList.isEmpty() ) {
            return false;
        }
        Edit edit = undoList.pop();
        edit.undoEdit();
        // Redo takes edits back in the reverse order of their undos. Only undone edits enter this
        // list, so it never holds more than the limit.
        redoList.push(edit);
        // An undo cancels one applied edit, so the count can drop below the number of adds after
        // clear().
        editCount--;
        version++;
        return true;
    }

    /** Applies the most recently undone edit again; false if there is none. */
    public boolean redo() {
        if( redoList.isEmpty() ) {
            return false;
        }
        Edit edit = redoList.pop();
        edit.doEdit();
        undoList.push(edit);
        editCount++;
        version++;
        return true;
    }

    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    /** Forgets all edits (they stay applied) and resets the edit count to 0. */
    public void clear() {
        undoList.clear();
        redoList.clear();
        editCount = 0;
        version++;
    }

    /** Marks the history changed without changing it, so watchers refresh. */
    public void invalidate() {
        version++;
    }

    /**
     *  The number of edits applied since the last clear(): adds and redos count up,
     *  undos count down.  Edits forgotten because of the limit still count.
     */
    public int getEditCount() {
        return editCount;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public EditHistory getObject() {
        return this;
    }

    @Override
    public VersionedReference<EditHistory> createReference() {
        return new VersionedReference<>(this);
    }
}
