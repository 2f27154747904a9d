/*
 * Declares the input functions the clothing editor responds to and installs default joystick and
 * keyboard bindings for them. The set matches the blueprint editor's except that there is no block
 * rotation. All of them share their own group name, so the set can be switched on or off as a
 * unit. initializeDefaultMappings() maps only the functions with no mappings yet, so earlier
 * custom bindings survive and repeated calls add nothing.
 */
package zenratia.client.ui.clothing;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input function ids for the clothing editor, all in the "Clothing" group, and their default
 * key bindings.
 */
public class ClothingFunctions {
    static Logger log = LoggerFactory.getLogger(ClothingFunctions.class);

    public static final String GROUP_CLOTHING = "Clothing";

    public static final FunctionId F_PAN = new FunctionId(GROUP_CLOTHING, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP_CLOTHING, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_CLOTHING, "Zoom");
    public static final FunctionId F_CHOOSE = new FunctionId(GROUP_CLOTHING, "Choose Type");
    public static final FunctionId F_EXPORT = new FunctionId(GROUP_CLOTHING, "Export Clothing");
    public static final FunctionId F_IMPORT = new FunctionId(GROUP_CLOTHING, "Import Clothing");
    public static final FunctionId F_UNDO = new FunctionId(GROUP_CLOTHING, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_CLOTHING, "Redo");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // Each block is guarded on its own, so a custom binding for one function leaves the
        // defaults for the others in place.
        if( !inputMapper.hasMappings(F_CRANE) ) {
            // W and stick up crane one way, S the other.
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }
        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
            inputMapper.map(F_PAN, KeyInput.KEY_D);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);
        }
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            // KEY_Z alone drives zoom in the negative direction, while Ctrl with KEY_Z is also
            // mapped to undo below.
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);
        }
        if( !inputMapper.hasMappings(F_CHOOSE) ) {
            inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        }
        if( !inputMapper.hasMappings(F_EXPORT) ) {
            // Plain X exports, Ctrl+X imports (each Control key has its own code).
            inputMapper.map(F_EXPORT, KeyInput.KEY_X);
        }
        if( !inputMapper.hasMappings(F_IMPORT) ) {
            // KEY_X is the primary key and the Control key is a modifier that must be held with
            // it.
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_RCONTROL);
        }
        if( !inputMapper.hasMappings(F_UNDO) ) {
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_RCONTROL);
        }
        if( !inputMapper.hasMappings(F_REDO) ) {
            // Redo is bound to Ctrl with KEY_Y, from either Control key.
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_LCONTROL);
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_RCONTROL);
        }
    }
}
