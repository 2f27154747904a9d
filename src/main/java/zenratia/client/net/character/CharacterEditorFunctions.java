/*
 * Defines the input function ids for the character editor and installs default camera-movement
 * bindings into a Lemur InputMapper. Each group of defaults is added only when its function has no
 * mappings yet, so bindings that already exist are left alone. Choose, undo and redo get no
 * default bindings here.
 */
package zenratia.client.net.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterEditorFunctions {

    static Logger log = LoggerFactory.getLogger( CharacterEditorFunctions.class );

    public static final String GROUP_CHARACTER_EDITOR = "Character Editor"; 
         
    public static final FunctionId F_PAN = new FunctionId( GROUP_CHARACTER_EDITOR, "Pan" );
    public static final FunctionId F_CRANE = new FunctionId( GROUP_CHARACTER_EDITOR, "Crane" );
    
    public static final FunctionId F_ZOOM = new FunctionId( GROUP_CHARACTER_EDITOR, "Zoom" );
    
    public static final FunctionId F_CHOOSE = new FunctionId( GROUP_CHARACTER_EDITOR, "Choose Type" );

    // Undo/redo
    public static final FunctionId F_UNDO = new FunctionId( GROUP_CHARACTER_EDITOR, "Undo" );
    public static final FunctionId F_REDO = new FunctionId( GROUP_CHARACTER_EDITOR, "Redo" );
    
    public static void initializeDefaultMappings( InputMapper input ) {

        // For moving up/down        
        if( !input.hasMappings(F_CRANE) ) {
            // The stick Y axis is inverted with Negative, while W drives the function positive and
            // S negative, so one function carries both directions.
            input.map( F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y );
            input.map( F_CRANE, KeyInput.KEY_W );
            input.map( F_CRANE, InputState.Negative, KeyInput.KEY_S );
        }
        
        // For strafing left/right
        if( !input.hasMappings(F_PAN) ) {
            input.map( F_PAN, Axis.JOYSTICK_LEFT_X );
            input.map( F_PAN, KeyInput.KEY_D );
            input.map( F_PAN, InputState.Negative, KeyInput.KEY_A );
        }
        
        // For zooming in/out on character model
        if( !input.hasMappings(F_ZOOM) ) {
            // Q and Z give positive and negative values of the same zoom function.
            input.map( F_ZOOM, KeyInput.KEY_Q );
            input.map( F_ZOOM, InputState.Negative, KeyInput.KEY_Z );
        }
    }  
}
