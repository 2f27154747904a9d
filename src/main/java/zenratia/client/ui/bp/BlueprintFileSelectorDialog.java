package zenratia.client.ui.bp;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 *  Lists the ".blocks" files of a folder and hands the one the user selects to the callback,
 *  then closes.  Used as a modal popup by the blueprint editor's import, and for other file
 *  types by the clothing editor's.
 */
public class BlueprintFileSelectorDialog extends Container {

    private File root;
    private Consumer<File> done;
    private String extension;

    private VersionedList<File> files = new VersionedList<>();
    private ListBox<File> filesList;

    public BlueprintFileSelectorDialog( File root, Consumer<File> done ) {
        this(root, done, "Blueprint File Selector", ".blocks");
    }

    protected BlueprintFileSelectorDialog( File root, Consumer<File> done, String title, String extension ) {
        super(new ElementId("window"));

        this.root = root;
        this.done = done;
        this.extension = extension;

        loadFiles();

        addChild(new Label(title, getElementId().child("title")));
        this.filesList = addChild(new ListBox<>(files));

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // Looked up by method name.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        // Renaming select() or cancel() breaks these buttons without a compile error.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    /**
     *  Direct children of root whose name ends in the extension (any case), sorted by name; a
     *  missing root leaves the list empty.
     */
    protected void loadFiles() {
        // listFiles() returns null when root is missing, is not a folder, or cannot be read.
        File[] list = root.listFiles();
        if( list == null ) {
            return;
        }
        // File ordering compares path names, which is case-sensitive on some systems.
        Arrays.sort(list);
        for( File f : list ) {
            // The extension is compared to the lowercased name, so it must itself be lowercase.
            if( f.isFile() && f.getName().toLowerCase().endsWith(extension) ) {
                files.add(f);
            }
        }
    }

    /**
     *  With nothing selected the dialog stays open; otherwise the callback runs and the dialog
     *  closes.
     */
    protected void select() {
        File file = filesList.getSelectedItem();
        if( file == null ) {
            return;
        }
        done.accept(file);
        // Closes only after the callback, so a callback that throws leaves the dialog open.
        removeFromParent();
    }

    protected void cancel() {
        removeFromParent();
    }
}
