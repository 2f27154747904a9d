/*
 * Offers a window where the user picks a fabric to find and another to replace it with. Replace
 * All builds a ReplaceEdit from the two selectors and hands it to the EditHistory, which applies
 * it at once. ReplaceEdit scans every cell of the builder's cell array and keeps each non-empty
 * cell whose fabric matches, with its old value, in scan order. Applying the edit rewrites each
 * match with its own shape and the new fabric; undoing writes the saved values back. Matches are
 * gathered again on every doEdit, so a redo acts on the cells as they are at that moment.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.LinkedHashMap;
import java.util.Map;

import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Finds every swatch of one fabric in the design and gives it another fabric (shapes stay),
 *  as one undoable edit.
 */
public class SearchReplaceDialog extends Container {

    static Logger log = LoggerFactory.getLogger(SearchReplaceDialog.class);

    private ClothingBuilder builder;
    private EditHistory history;
    private FabricTypeSelector find;
    private FabricTypeSelector replace;
    private Label status;

    public SearchReplaceDialog( ClothingBuilder builder, EditHistory history ) {
        super(new ElementId("window"));
        this.builder = builder;
        this.history = history;

        addChild(new Label("Find/Replace Swatches", getElementId().child("title")));
        addChild(new Label("Find fabric:"));
        this.find = addChild(new FabricTypeSelector());
        addChild(new Label("Replace with:"));
        this.replace = addChild(new FabricTypeSelector());
        // Starts empty and shows the no-match message until a replace succeeds or the dialog
        // closes.
        this.status = addChild(new Label(""));

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction calls the named method by reflection, so these strings must keep
        // matching replaceAll and close.
        buttons.addChild(new ActionButton(new CallMethodAction("Replace All", this, "replaceAll")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "close")));
    }

    /**
     *  Replaces and closes; when nothing matches the dialog stays open and says so.
     */
    protected void replaceAll() {
        // Building the edit only reads the builder; nothing changes until the history applies it.
        ReplaceEdit edit = new ReplaceEdit(builder, find.getSelectedType(), replace.getSelectedType());
        // hasMatches is false both when the two fabrics are the same and when no cell holds the
        // find fabric.
        if( !edit.hasMatches() ) {
            status.setText("No swatches of that fabric.");
            return;
        }
        log.info("replace:" + edit.toDisplay());
        // accept applies the edit right away through doEdit, which collects the matches again.
        history.accept(edit);
        status.setText("");
        // The status is cleared before detaching so the dialog opens blank next time.
        removeFromParent();
    }

    protected void close() {
        status.setText("");
        removeFromParent();
    }

    /**
     *  Gives every swatch of one fabric another fabric, keeping its shape; undo restores the
     *  cells it changed.
     */
    public static class ReplaceEdit implements Edit {
        private ClothingBuilder builder;
        private int from;
        private int to;
        /**
         * Maps each cell position to its full value before the edit. LinkedHashMap keeps the x, y,
         * z scan order.
         */
        private Map<Vec3i, Integer> oldValues = new LinkedHashMap<>();

        public ReplaceEdit( ClothingBuilder builder, int from, int to ) {
            this.builder = builder;
            this.from = from;
            this.to = to;
        }

        public boolean hasMatches() {
            // from == to is rejected before scanning, since replacing a fabric with itself changes
            // nothing.
            return from != to && !findMatches().isEmpty();
        }

        protected Map<Vec3i, Integer> findMatches() {
            Map<Vec3i, Integer> result = new LinkedHashMap<>();
            CellArray cells = builder.getCells();
            for( int x = 0; x < cells.getSizeX(); x++ ) {
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int z = 0; z < cells.getSizeZ(); z++ ) {
                        int value = cells.getCell(x, y, z);
                        // A zero cell is empty and is skipped even if its fabric part would equal
                        // from.
                        if( value != 0 && FabricUtils.toFabric(value) == from ) {
                            result.put(new Vec3i(x, y, z), value);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public String toDisplay() {
            return "replace:" + from + "->" + to;
        }

        @Override
        public void doEdit() {
            // Re-collecting here means undo restores exactly the cells this run changed, even on a
            // redo after other edits.
            oldValues = findMatches();
            for( Map.Entry<Vec3i, Integer> e : oldValues.entrySet() ) {
                Vec3i c = e.getKey();
                // Only the fabric changes: a match with shape s becomes toCell(s, to).
                builder.setValue(c.x, c.y, c.z, FabricUtils.toCell(FabricUtils.toShape(e.getValue()), to));
            }
        }

        @Override
        public void undoEdit() {
            for( Map.Entry<Vec3i, Integer> e : oldValues.entrySet() ) {
                Vec3i c = e.getKey();
                // Undo writes back the whole saved value, shape and fabric together.
                builder.setValue(c.x, c.y, c.z, e.getValue());
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + toDisplay() + "]";
        }
    }
}
