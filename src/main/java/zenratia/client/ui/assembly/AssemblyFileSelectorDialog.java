package zenratia.client.ui.assembly;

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
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Prompts the user to select a file and then
 *  calls the callback function with the file selected.
 *  Only very basic filtering and checking is done so be
 *  sure to use this in a way that is safe against errors
 *  since it will typically be used to import serialized
 *  assemblies.
 *
 */
public class AssemblyFileSelectorDialog extends Container {

    static Logger log = LoggerFactory.getLogger(AssemblyFileSelectorDialog.class);

    private File root;
    private Consumer<File> done;
    
    private VersionedList<File> files = new VersionedList<>();
    private ListBox<File> filesList;

    /**
     * The file list is read once here; files added to the folder later do not appear until a new
     * dialog is made.
     */
    public AssemblyFileSelectorDialog( File root, Consumer<File> done ) {
        super(new ElementId("window"));
        
        this.root = root;
        this.done = done;
        
        loadFiles();
        
        addChild(new Label("Assembly File Selector", getElementId().child("title")));
        
        // Make a dumb list
        this.filesList = addChild(new ListBox<>(files));
        
        Container buttons = addChild( new Container(new SpringGridLayout(Axis.X, Axis.Y)) );
        // CallMethodAction finds the method by this name, so renaming select() or cancel() means
        // changing these strings too.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }
    
    /**
     * Only direct children of root are listed, never subfolders. The suffix check ignores case, so
     * "Ship.ASSEMBLY" is accepted. A missing root leaves the list empty.
     */
    protected void loadFiles() {
        if( !root.exists() )
            return;
            
        for( File f : root.listFiles() ) {
            if( f.isDirectory() )
                continue;
            if( !f.getName().toLowerCase().endsWith(".assembly") )
                continue;
            files.add(f);
        }
    } 
    
    /**
     * With nothing selected the dialog stays open and the callback is not called. The callback
     * runs before the dialog is removed.
     */
    protected void select() {
        File file = filesList.getSelectedItem();
        if( file == null )
            return;
            
        done.accept(file);
        removeFromParent();    
    }
    
    /**
     * Closes without calling the callback.
     */
    protected void cancel() {
        removeFromParent();
    }    
}
