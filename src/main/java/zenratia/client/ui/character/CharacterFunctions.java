/*
 * Declares the input function ids for the character screen under one shared group and installs
 * default keyboard and joystick bindings for the camera functions. Defaults are added one function
 * at a time, and only for a function that has no mapping yet, so bindings set up earlier are kept.
 */
package zenratia.client.ui.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   Defines the functions used in the character menu screen so 
 *   they don't conflict with other functions.  
 */
public class CharacterFunctions {
 
    static Logger log = LoggerFactory.getLogger(CharacterFunctions.class);
 
    /**
     * Every function id here shares this group name, so activating or deactivating the group turns
     * all of them on or off together.
     */
    public static final String GROUP_CHARACTER = "Character";
    
    public static final FunctionId F_PAN = new FunctionId(GROUP_CHARACTER, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP_CHARACTER, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP_CHARACTER, "Zoom");
 
    // Need functions for manipulating clothing here... choose, wear, undo, etc.
    public static final FunctionId F_CHOOSE = new FunctionId(GROUP_CHARACTER, "Choose Type");
    public static final FunctionId F_UNDO = new FunctionId(GROUP_CHARACTER, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP_CHARACTER, "Redo"); 
    
 
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        
        // If crane already has any mapping, all three of its default bindings are skipped, not
        // only the missing ones.
        if( !inputMapper.hasMappings(F_CRANE) ) {
            // Camera height/pitch
            inputMapper.map(F_CRANE, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
 
            // W gives a positive value and S a negative one, so the analog value is +1 or -1 while
            // a key is held.
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }

        if( !inputMapper.hasMappings(F_PAN) ) {
            // Joystick X turns left/right
            inputMapper.map(F_PAN, Axis.JOYSTICK_LEFT_X);
 
            // D pans in the positive direction and A in the negative one.
            inputMapper.map(F_PAN, KeyInput.KEY_D); 
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_A);
        }

        if( !inputMapper.hasMappings(F_ZOOM) ) {
            // Zoom
            inputMapper.map(F_ZOOM, KeyInput.KEY_Q);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_Z);
 
        }
    } 
}
