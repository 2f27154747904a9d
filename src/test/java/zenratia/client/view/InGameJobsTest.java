/*
 * Drives one in-game session with keyboard, mouse and console input, then checks what the player
 * would see: geometry and labels in the scene graph, cells in the world, animation clips and which
 * app states are enabled. Every test takes its game from InGameHarness.shared(). Tests that change
 * the view pitch, the avatar's held item or a pressed key put it back in a finally block, so a
 * wait that times out does not leave the change in place. Results that need later frames are
 * polled with waitFor rather than asserted at once.
 */
package zenratia.client.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import com.jme3.anim.AnimComposer;
import com.jme3.audio.AudioNode;
import com.jme3.input.KeyInput;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.World;
import com.simsilica.state.CommandConsoleState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSettingsState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.InGameHarness;
import zenratia.es.Holding;
import zenratia.server.PlayerSession;
import zenratia.world.WorldFractal;

/**
 *  The in-game jobs of a new character in a single-player world, by keys and mouse: the world
 *  drawn, walking (animated), looking, running, third person, digging and placing, hand presses
 *  on blocks, the starting sound, the console, chat, the Esc menu and its settings window.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InGameJobsTest {

    /**
     * Checks every geometry under root and climbs its whole parent chain, so the match may be any
     * ancestor's name and not only the geometry's own; for example, an unnamed mesh under a node
     * named "leafNode:3" counts.
     */
    private static boolean hasGeometry( Spatial root, String prefix ) {
        AtomicBoolean found = new AtomicBoolean();
        root.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            public void visit( Geometry geom ) {
                for( Spatial s = geom; s != null; s = s.getParent() ) {
                    // compareAndSet(false, ...) can only turn false into true, so a non-matching
                    // ancestor further up cannot clear a match that was already found.
                    found.compareAndSet(false, s.getName() != null && s.getName().startsWith(prefix));
                }
            }
        });
        return found.get();
    }

    private static boolean showsText( Spatial root, String text ) {
        AtomicBoolean found = new AtomicBoolean();
        // Matches on a prefix of the text; String.valueOf makes a null text into "null", so
        // startsWith never sees null.
        root.breadthFirstTraversal(s -> found.compareAndSet(false, s instanceof Label && String.valueOf(((Label)s).getText()).startsWith(text)));
        return found.get();
    }

    /** Whether the avatar model's animation layer plays the named clip. */
    private static boolean plays( InGameHarness game, String clip ) {
        Spatial model = game.app.getStateManager().getState(ModelViewState.class).getModel(game.avatar);
        AtomicReference<AnimComposer> composer = new AtomicReference<>();
        if( model != null ) {
            // Keeps the first AnimComposer found in depth-first order; after that,
            // compareAndSet(null, ...) ignores the controls of later nodes.
            model.depthFirstTraversal(s -> composer.compareAndSet(null, s.getControl(AnimComposer.class)));
        }
        // getAction(clip) must be non-null first, otherwise a missing clip and an empty layer
        // would both be null and compare equal.
        return composer.get() != null && composer.get().getAction(clip) != null
               && composer.get().getCurrentAction(PlayerSession.ANIMATION_LAYER.getLayer()) == composer.get().getAction(clip);
    }

    @Test
    public void worldIsDrawnAndFollowsTheWalkingPlayerWhoWalksAndStandsAnimated() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // Terrain counts as drawn once any geometry sits under a node whose name starts with
        // "leafNode:".
        game.waitFor(() -> hasGeometry(game.app.getRootNode(), "leafNode:"));

        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        Vec3d start = game.call(() -> avatar.getPosition().clone());
        game.waitFor(() -> plays(game, "Idle"));
        game.press(KeyInput.KEY_W, true);
        try {
            // Both conditions are needed together: more than one unit moved and the Walk clip
            // playing while W is still down.
            game.waitFor(() -> avatar.getPosition().distance(start) > 1 && plays(game, "Walk"));
        } finally {
            // W is released even on timeout, and Idle must come back once it is up.
            game.press(KeyInput.KEY_W, false);
        }
        game.waitFor(() -> plays(game, "Idle"));
    }

    @Test
    public void emptyHandPressesAndClicksOnABlockDigAndLook() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData server = game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer().getEntityData());
        // Holding is read and removed on the server's EntityData; the wait at 240 then checks the
        // client session so the empty hand has reached the view.
        game.waitFor(() -> server.getComponent(game.avatar, Holding.class) != null);
        Holding held = server.getComponent(game.avatar, Holding.class);
        MovementState movement = game.call(() -> game.app.getStateManager().getState(MovementState.class));
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        World world = game.call(() -> game.session.getWorld());
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        server.removeComponent(game.avatar, Holding.class);
        try {
            // A positive pitch looks down, as lookAt's atan2(-d.y, ...) gives for points below the
            // eye; 1.2 radians is about 69 degrees.
            game.call(() -> { movement.setPitch(1.2); return null; });
            game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) == null
                               && avatar.pick(avatar.getViewRay(), 10).hasNext());
            // The block is recorded before the presses because digging clears it, and the later
            // check reads that same cell.
            Vec3i block = game.call(() -> avatar.pick(avatar.getViewRay(), 10).next().getBlock());
            // Presses and releases button 1, then button 0, at the same screen point; the wait
            // below needs both the look label and the emptied cell.
            for( int button : new int[] {1, 0} ) {
                game.call(() -> { mapper.onMouseButtonEvent(new MouseButtonEvent(button, true, 640, 400)); return null; });
                game.call(() -> { mapper.onMouseButtonEvent(new MouseButtonEvent(button, false, 640, 400)); return null; });
            }
            game.waitFor(() -> game.label("You see: ") != null && world.getWorldCell(block.x, block.y, block.z) == 0);
            assertNull(game.call(() -> game.label("Can't do that")));
        } finally {
            // Restores the held item and a level view even when a wait fails.
            server.setComponent(game.avatar, held);
            game.call(() -> { movement.setPitch(0); return null; });
        }
    }

    @Test
    public void mouseLooksShiftRunsAndF5SwitchesToThirdPerson() throws Exception {
        InGameHarness game = InGameHarness.shared();
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        Vector3f facing = game.call(() -> game.app.getCamera().getDirection().clone());
        game.turn(100, 0);
        // 0.3 radians is about 17 degrees, a clear turn compared with the copy taken before it.
        game.waitFor(() -> game.app.getCamera().getDirection().angleBetween(facing) > 0.3f);

        double walked = distanceIn(game, avatar, 1000);
        game.press(KeyInput.KEY_LSHIFT, true);
        try {
            // Running must cover more than 1.5 times the walking distance in the same 1000 ms.
            assertTrue(distanceIn(game, avatar, 1000) > walked * 1.5);
        } finally {
            game.press(KeyInput.KEY_LSHIFT, false);
        }

        game.key(KeyInput.KEY_F5);
        // Third person puts the camera more than 2 units from the eye; the second F5 must bring it
        // back within 0.5.
        game.waitFor(() -> avatar.getCameraPosition().distance(avatar.getEyePosition()) > 2);
        game.key(KeyInput.KEY_F5);
        game.waitFor(() -> avatar.getCameraPosition().distance(avatar.getEyePosition()) < 0.5);
    }

    /** How far W takes the avatar in the given time. */
    private static double distanceIn( InGameHarness game, AvatarState avatar, long millis ) throws Exception {
        // Works in real time with Thread.sleep and measures only the horizontal move, so a climb
        // or drop adds nothing; for example, start (0,0,0) and end (3,1,4) give 5.
        Vec3d start = game.call(() -> avatar.getPosition().clone());
        game.press(KeyInput.KEY_W, true);
        Thread.sleep(millis);
        game.press(KeyInput.KEY_W, false);
        Vec3d end = game.call(() -> avatar.getPosition().clone());
        return new Vec3d(end.x - start.x, 0, end.z - start.z).length();
    }

    @Test
    public void theHeldDiggerDigsWithTheMouseAndPlacesTheTypeChosenWithE() throws Exception {
        InGameHarness game = InGameHarness.shared();
        World world = game.call(() -> game.session.getWorld());
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        // Looking down at the ground ahead: the digger outlines the block in view
        game.turn(0, -160);
        try {
            // The outline counts as shown once the worldMarker node is no longer culled with
            // CullHint.Always.
            game.waitFor(() -> game.app.getRootNode().getChild("worldMarker").getCullHint() != Spatial.CullHint.Always);
            Vec3i block = game.call(() -> avatar.pick(10).next().getBlock());
            game.mouseButton(0, true);
            game.mouseButton(0, false);
            game.waitFor(() -> world.getWorldCell(block.x, block.y, block.z) == 0);

            game.key(KeyInput.KEY_E);
            game.waitFor(() -> game.label("Block Type") != null);
            ListBox<?> types = game.call(() -> game.find(ListBox.class, l -> true));
            game.call(() -> { types.getSelectionModel().setSelection(3); return null; });
            // The window sends the chosen type in its update, so it runs before E closes it
            game.waitFrames();
            String name = game.call(() -> String.valueOf(types.getModel().get(3)));
            // Maps the list entry back to its block type by name; get() throws and fails the test
            // if no type has that name.
            int type = Arrays.stream(BlockTypeIndex.getTypes())
                             .filter(t -> t != null && name.equals(String.valueOf(t.getName()))).findFirst().get().getId();
            // The placed type must differ from WorldFractal.ROCK.
            assertNotEquals(WorldFractal.ROCK, type);
            game.key(KeyInput.KEY_E);
            game.waitFor(() -> game.label("Block Type") == null);
            // The right button places against the face in view: the bottom or side of the hole
            game.mouseButton(1, true);
            game.mouseButton(1, false);
            // MaskUtils.getType takes the type part of the cell value, which must now match the
            // chosen type at the dug position.
            game.waitFor(() -> MaskUtils.getType(world.getWorldCell(block.x, block.y, block.z)) == type);
        } finally {
            // Undoes the downward turn made at the start.
            game.turn(0, 160);
        }
    }

    @Test
    public void theStartingSoundLoopsNearTheSpawn() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.waitFor(() -> {
            Spatial sounds = game.app.getRootNode().getChild("soundRoot");
            // Exactly one child under soundRoot, and that child is a looping AudioNode.
            return sounds instanceof Node && ((Node)sounds).getQuantity() == 1 && ((AudioNode)((Node)sounds).getChild(0)).isLooping();
        });
    }

    @Test
    public void consoleRunsLocalAndServerCommands() throws Exception {
        InGameHarness game = InGameHarness.shared();
        CommandConsoleState console = game.call(() -> game.app.getStateManager().getState(CommandConsoleState.class));
        // "/echo" is answered in the console and "~ping" by the server; both answers must then
        // appear as label text in the GUI.
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("/echo local-answer")));
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("~ping")));
        game.waitFor(() -> showsText(game.app.getGuiNode(), "local-answer")
                           && showsText(game.app.getGuiNode(), "pong"));
    }

    @Test
    public void enterOpensTheChatAndTheMessageReachesIt() throws Exception {
        InGameHarness game = InGameHarness.shared();
        // The chat entry is identified by its element id, so any other TextField on screen is
        // ignored.
        Predicate<TextField> entry = f -> CommandConsoleState.FIELD_ID.equals(f.getElementId());
        game.key(KeyInput.KEY_RETURN);
        game.waitFor(() -> game.find(TextField.class, entry) != null);
        game.call(() -> { game.find(TextField.class, entry).setText("hello all"); return null; });
        game.key(KeyInput.KEY_RETURN);
        // After the second Return, the message shows with a leading ">" and the entry field is
        // gone.
        game.waitFor(() -> game.label(">hello all") != null && game.find(TextField.class, entry) == null);
    }

    @Test
    public void escMenuOpensAndResumeReturnsControl() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.key(KeyInput.KEY_ESCAPE);
        // Checked straight after the key: the menu is enabled and movement disabled, and Resume
        // must reverse both.
        assertTrue(game.call(() -> game.app.getStateManager().getState(InGameMenuState.class).isEnabled()));
        assertFalse(game.call(() -> game.app.getStateManager().getState(MovementState.class).isEnabled()));
        game.click("Resume");
        assertFalse(game.call(() -> game.app.getStateManager().getState(InGameMenuState.class).isEnabled()));
        assertTrue(game.call(() -> game.app.getStateManager().getState(MovementState.class).isEnabled()));
    }

    /** Presses and releases the mouse over the middle of the topmost shown button with this text. */
    private static void mouseClick( InGameHarness game, String text ) throws Exception {
        game.waitFor(() -> game.find(Button.class, b -> text.equals(b.getText())) != null);
        // A window that changed its page lays itself out, moving its buttons, on a later frame
        game.waitFrames();
        game.call(() -> {
            // As a frame would before the click: a popup shown this frame has no world place yet
            game.app.getGuiNode().updateGeometricState();
            List<Button> found = new ArrayList<>();
            game.app.getGuiNode().depthFirstTraversal(s -> {
                if( s instanceof Button && text.equals(((Button)s).getText()) ) {
                    found.add((Button)s);
                }
            });
            // Several buttons can carry the same text, for example a menu left behind a popup; the
            // one with the largest world z is drawn in front in Lemur's GUI node.
            Button b = Collections.max(found, Comparator.comparingDouble(c -> c.getWorldTranslation().z));
            Vector3f at = b.getWorldTranslation();
            // Size is scaled by the world scale to get screen pixels.
            Vector3f size = b.getSize().mult(b.getWorldScale());
            int x = (int)(at.x + size.x / 2);
            // Lemur panels hang downward from their translation, so the middle is half a height
            // below it; a button at (100,300) sized (80,20) is pressed at (140,290).
            int y = (int)(at.y - size.y / 2);
            // Goes to Lemur's MouseState with real coordinates, so the press is picked at that
            // point; the other tests send presses to the InputMapper instead.
            GuiGlobals.getInstance().getMouseState().onMouseButtonEvent(new MouseButtonEvent(0, true, x, y));
            GuiGlobals.getInstance().getMouseState().onMouseButtonEvent(new MouseButtonEvent(0, false, x, y));
            return null;
        });
    }

    @Test
    public void settingsFromTheEscMenuTakeClicksAfterATabChange() throws Exception {
        InGameHarness game = InGameHarness.shared();
        GameSettingsState settings = game.call(() -> game.app.getStateManager().getState(GameSettingsState.class));
        game.call(() -> { game.session.openGameMenu(); return null; });
        game.waitFor(() -> game.label("Game Menu") != null);
        mouseClick(game, "Settings");
        game.waitFor(settings::isEnabled);
        // Changing tabs inside the settings window must still leave its buttons clickable at their
        // new places.
        mouseClick(game, "Debug");
        game.waitFor(() -> game.label("Show Stars") != null);
        mouseClick(game, "User Interface");
        game.waitFor(() -> game.label("Object Text:") != null);
    }
}
