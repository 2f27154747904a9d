package zenratia.client.ui.clothing;

import java.io.File;
import java.util.function.Consumer;

import zenratia.client.ui.bp.BlueprintFileSelectorDialog;

/**
 *  Lists the ".clothing" files of a folder and hands the one the user selects to the callback,
 *  then closes.  Used as a modal popup by the clothing editor's import.
 */
public class ClothingFileSelectorDialog extends BlueprintFileSelectorDialog {

    public ClothingFileSelectorDialog( File root, Consumer<File> done ) {
        // The extension is lowercase because the base class compares it to lowercased file names.
        super(root, done, "Clothing File Selector", ".clothing");
    }
}
