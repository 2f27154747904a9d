/*
 * Declares the input function ids for the assembly editor, all in the one "Assembly" group, and
 * installs default key and joystick bindings for them through Lemur's InputMapper. Defaults are
 * added per function and only when that function has no mapping yet, so bindings already present
 * when this runs are kept.
 */
package zenratia.client.ui.assembly;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssemblyFunctions {
    static Logger log = LoggerFactory.getLogger(AssemblyFunctions.class);
    
    public static final String GROUP_ASSEMBLY = "Assembly";
    
    public static final FunctionId F_PAN = new FunctionId(GROUP_ASSEMBLY, "Pan"); 
    public static final FunctionId F_CRANE = new FunctionId(GROUP_ASSEMBLY, "Crane"); 
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_ASSEMBLY, "Zoom"); 
    public static final FunctionId F_EXPORT = new FunctionId(GROUP_ASSEMBLY, "Export Assembly");
    public static final FunctionId F_IMPORT = new FunctionId(GROUP_ASSEMBLY, "Import Assembly");
    public static final FunctionId F_UNDO = new FunctionId(GROUP_ASSEMBLY, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_ASSEMBLY, "Redo");
    
    /**
     * Each block checks hasMappings for its own function only. If a function already has even one
     * binding, none of its defaults are added, so defaults apply only to functions that are still
     * unbound when this is called.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // Set up the default mappings for the assembly functions
        if( !inputMapper.hasMappings(F_CRANE) ) {
            // InputState.Negative reports the input with its sign flipped. Here it is applied to
            // the left stick's Y axis and to S, while W reports as positive.
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);  // reversed
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);  // reversed
        }
        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
            inputMapper.map(F_PAN, KeyInput.KEY_D);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);  // reversed
        }
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);  // reversed
        }
        if( !inputMapper.hasMappings(F_EXPORT) ) {
           inputMapper.map(F_EXPORT, KeyInput.KEY_X);
        }
        if( !inputMapper.hasMappings(F_IMPORT) ) {
           // Import uses the same X key as export but also needs a control key held. Left and
           // right control are mapped separately so that either one works.
           inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_LCONTROL);
           inputMapper.map(F_IMPORT, KeyInput.KEY_X, KeyInput.KEY_RCONTROL);
        }
        if( !inputMapper.hasMappings(F_UNDO) ) {
           inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_LCONTROL);
           inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_RCONTROL);
        }
        if( !inputMapper.hasMappings(F_REDO) ) {
           inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_LCONTROL);
           inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_RCONTROL);
        }        
    }
}
