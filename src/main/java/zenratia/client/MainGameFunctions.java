/*
 * Defines the input function ids used while in the game and installs default keyboard and joystick
 * bindings for them through a Lemur InputMapper. Each function is checked with hasMappings first,
 * so any binding already present, such as one the user set up, is left alone and defaults only
 * fill gaps. Most ids share the IN_GAME group; the frame stats, time debug and cursor reset ids
 * are created with a name only.
 */
package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

/**
 *  Predefined function IDs for the in-game state for
 *  consistency across different control schemes.
 *
 */
public class MainGameFunctions {

    public static final String IN_GAME = "In Game";

    // Functions for the default key mappings
    public static final FunctionId F_IN_GAME_MENU    = new FunctionId(IN_GAME, "Game Menu");
    public static final FunctionId F_IN_GAME_HELP    = new FunctionId(IN_GAME, "In-Game Help");
    public static final FunctionId F_PLAYER_MENU     = new FunctionId(IN_GAME, "Player Menu");
    public static final FunctionId F_CHAT_CONSOLE    = new FunctionId(IN_GAME, "Chat");
    public static final FunctionId F_INVENTORY       = new FunctionId(IN_GAME, "Player Inventory");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(IN_GAME, "Player Equipment");
    public static final FunctionId F_THIRD_PERSON    = new FunctionId(IN_GAME, "Third Person");
    public static final FunctionId F_MAP             = new FunctionId(IN_GAME, "Show Map");
    public static final FunctionId F_JOURNAL         = new FunctionId(IN_GAME, "Show Journal");
    /**
     * Built with only a name, so unlike the ids above these are not placed in the IN_GAME group.
     */
    public static final FunctionId F_JME_STATS       = new FunctionId("JME Frame Stats");
    public static final FunctionId F_TIME_DEBUG      = new FunctionId("Time Debug");

    public static final FunctionId F_CURSOR_RESET    = new FunctionId("Forced Cursor Toggle");


    /**
     *  Sets up all of the default mapping for any functions that
     *  do not already have one.  This way any mapping created by
     *  the user is maintained and we only add our defaults for
     *  those functions that are unmapped.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {

        // The help key is mapped inside this block, so F1 is added only when the game menu itself
        // has no mapping; an existing menu mapping leaves help without a default here.
        if( !inputMapper.hasMappings(F_IN_GAME_MENU) ) {
            inputMapper.map( F_IN_GAME_MENU, KeyInput.KEY_ESCAPE );
            inputMapper.map( F_IN_GAME_MENU, Button.JOYSTICK_SELECT );
            inputMapper.map( F_IN_GAME_MENU, Button.JOYSTICK_BUTTON8 );

            inputMapper.map( F_IN_GAME_HELP, KeyInput.KEY_F1 );
        }

        if( !inputMapper.hasMappings(F_PLAYER_MENU) ) {
            inputMapper.map( F_PLAYER_MENU, KeyInput.KEY_TAB );

            // Back-up mapping for joystick button 14
            Button pad = new Button("joystick_14", "Button 14");
            // A joystick button id built by hand for button 14, added as a second input beside
            // Tab.
            inputMapper.map(F_PLAYER_MENU, pad);
        }

        if( !inputMapper.hasMappings(F_PLAYER_EQUIPMENT) ) {
            inputMapper.map( F_PLAYER_EQUIPMENT, KeyInput.KEY_E );
        }

        if( !inputMapper.hasMappings(F_INVENTORY) ) {
            inputMapper.map( F_INVENTORY, KeyInput.KEY_I );
        }

        if( !inputMapper.hasMappings(F_MAP) ) {
            inputMapper.map( F_MAP, KeyInput.KEY_M );
        }

        if( !inputMapper.hasMappings(F_JOURNAL) ) {
            inputMapper.map( F_JOURNAL, KeyInput.KEY_J );
        }

        if( !inputMapper.hasMappings(F_CHAT_CONSOLE) ) {
            inputMapper.map( F_CHAT_CONSOLE, KeyInput.KEY_RETURN );
            inputMapper.map( F_CHAT_CONSOLE, KeyInput.KEY_NUMPADENTER );
        }

        if( !inputMapper.hasMappings(F_THIRD_PERSON) ) {
            inputMapper.map( F_THIRD_PERSON, KeyInput.KEY_F5 );
        }

        if( !inputMapper.hasMappings(F_JME_STATS) ) {
            inputMapper.map( F_JME_STATS, KeyInput.KEY_F10 );
        }

        if( !inputMapper.hasMappings(F_TIME_DEBUG) ) {
            inputMapper.map( F_TIME_DEBUG, KeyInput.KEY_T );
        }

        if( !inputMapper.hasMappings(F_CURSOR_RESET) ) {
            // Lemur takes the first key as the primary input and the rest as modifiers that must
            // be held with it, so this function needs the full four-key chord rather than any
            // single key.
            inputMapper.map(F_CURSOR_RESET, KeyInput.KEY_LCONTROL,
                            KeyInput.KEY_LSHIFT, KeyInput.KEY_TAB, KeyInput.KEY_BACK);
        }
    }
}
