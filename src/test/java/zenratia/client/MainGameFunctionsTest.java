/*
 * Runs MainGameFunctions.initializeDefaultMappings against a Lemur InputMapper fed by dummy
 * inputs. Keys are simulated through onKeyEvent, and a state listener records, in order, each
 * function that turns Positive. JUnit makes a new instance for each test, so every test starts
 * with a fresh mapper and an empty list. The tests cover which key starts which function, that a
 * mapping the user already made suppresses a default, that a chord fires only when complete, and
 * which functions depend on the IN_GAME group.
 */
package zenratia.client;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.dummy.DummyMouseInput;
import com.jme3.input.event.KeyInputEvent;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

/**
 *  The default key mappings: which keys start which functions, and
 *  that a function the user already mapped keeps only its own mapping.
 */
public class MainGameFunctionsTest {

    /**
     * The InputManager gets dummy mouse and key inputs and no joystick or touch input, so no
     * window or device is needed.
     */
    private final InputMapper mapper = new InputMapper(new InputManager(new DummyMouseInput(), new DummyKeyInput(), null, null));
    private final List<FunctionId> fired = new ArrayList<>();

    private void listen( FunctionId... ids ) {
        // Only Positive changes are recorded, so a tap adds its function once even though the
        // release also changes the state.
        mapper.addStateListener((func, state, tpf) -> {
            if( state == InputState.Positive ) {
                fired.add(func);
            }
        }, ids);
    }

    private void key( int code, boolean down ) {
        mapper.onKeyEvent(new KeyInputEvent(code, (char)0, down, false));
    }

    /**
     * A full press then release, so the function is off again before the next key.
     */
    private void tap( int code ) {
        key(code, true);
        key(code, false);
    }

    @Test
    public void defaultKeysStartTheirFunctions() {
        // The defaults are installed before IN_GAME is activated, and the group must be activated
        // for these keys to fire.
        MainGameFunctions.initializeDefaultMappings(mapper);
        mapper.activateGroup(MainGameFunctions.IN_GAME);
        listen(MainGameFunctions.F_IN_GAME_MENU, MainGameFunctions.F_IN_GAME_HELP, MainGameFunctions.F_PLAYER_MENU,
               MainGameFunctions.F_INVENTORY, MainGameFunctions.F_MAP, MainGameFunctions.F_CHAT_CONSOLE,
               MainGameFunctions.F_JME_STATS);
        tap(KeyInput.KEY_ESCAPE);
        tap(KeyInput.KEY_F1);
        tap(KeyInput.KEY_TAB);
        tap(KeyInput.KEY_I);
        tap(KeyInput.KEY_M);
        tap(KeyInput.KEY_NUMPADENTER);
        tap(KeyInput.KEY_F10);
        assertEquals(List.of(MainGameFunctions.F_IN_GAME_MENU, MainGameFunctions.F_IN_GAME_HELP,
                             MainGameFunctions.F_PLAYER_MENU, MainGameFunctions.F_INVENTORY,
                             MainGameFunctions.F_MAP, MainGameFunctions.F_CHAT_CONSOLE,
                             MainGameFunctions.F_JME_STATS), fired);
    }

    @Test
    public void userMappingsAreKeptAndHelpFollowsTheMenu() {
        // The user's own mapping of the menu to P exists before the defaults are installed.
        mapper.map(MainGameFunctions.F_IN_GAME_MENU, KeyInput.KEY_P);
        MainGameFunctions.initializeDefaultMappings(mapper);
        mapper.activateGroup(MainGameFunctions.IN_GAME);
        listen(MainGameFunctions.F_IN_GAME_MENU, MainGameFunctions.F_IN_GAME_HELP);
        tap(KeyInput.KEY_ESCAPE);
        // Escape fires neither function: the menu's default was skipped, and help got no mapping
        // at all.
        assertTrue(fired.isEmpty());
        assertFalse(mapper.hasMappings(MainGameFunctions.F_IN_GAME_HELP));
        tap(KeyInput.KEY_P);
        assertEquals(List.of(MainGameFunctions.F_IN_GAME_MENU), fired);
    }

    @Test
    public void cursorResetNeedsTheWholeChord() {
        MainGameFunctions.initializeDefaultMappings(mapper);
        // No group is activated in this test, yet the reset still fires.
        listen(MainGameFunctions.F_CURSOR_RESET);
        // The keys are pressed and never released. Control, shift and backspace held together fire
        // nothing, and only the fourth key, Tab, completes the chord.
        key(KeyInput.KEY_LCONTROL, true);
        key(KeyInput.KEY_LSHIFT, true);
        key(KeyInput.KEY_BACK, true);
        assertTrue(fired.isEmpty());
        key(KeyInput.KEY_TAB, true);
        assertEquals(List.of(MainGameFunctions.F_CURSOR_RESET), fired);
    }

    @Test
    public void inGameKeysAreSilentWhileTheGroupIsOff() {
        MainGameFunctions.initializeDefaultMappings(mapper);
        listen(MainGameFunctions.F_MAP, MainGameFunctions.F_TIME_DEBUG);
        // With IN_GAME off, M for the map stays silent while T for time debug still fires.
        mapper.deactivateGroup(MainGameFunctions.IN_GAME);
        tap(KeyInput.KEY_M);
        tap(KeyInput.KEY_T);
        assertEquals(List.of(MainGameFunctions.F_TIME_DEBUG), fired);
    }
}
