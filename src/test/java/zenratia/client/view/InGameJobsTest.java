package zenratia.client.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import com.jme3.anim.AnimComposer;
import com.jme3.audio.AudioNode;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.World;
import com.simsilica.state.CommandConsoleState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.InGameHarness;
import zenratia.es.Holding;
import zenratia.server.PlayerSession;
import zenratia.sim.BlockHit;

/**
 *  The in-game jobs of a new character in a single-player world: the world
 *  drawn, walking (animated), digging and placing, hand presses on blocks, the
 *  starting sound, the console, the Esc menu and its settings window.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InGameJobsTest {

    private static boolean hasGeometry( Spatial root, String prefix ) {
        AtomicBoolean found = new AtomicBoolean();
        root.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            public void visit( Geometry geom ) {
                for( Spatial s = geom; s != null; s = s.getParent() ) {
                    found.compareAndSet(false, s.getName() != null && s.getName().startsWith(prefix));
                }
            }
        });
        return found.get();
    }

    private static boolean showsText( Spatial root, String text ) {
        AtomicBoolean found = new AtomicBoolean();
        root.breadthFirstTraversal(s -> found.compareAndSet(false, s instanceof Label && String.valueOf(((Label)s).getText()).startsWith(text)));
        return found.get();
    }

    /** Whether the avatar model's animation layer plays the named clip. */
    private static boolean plays( InGameHarness game, String clip ) {
        Spatial model = game.app.getStateManager().getState(ModelViewState.class).getModel(game.avatar);
        AtomicReference<AnimComposer> composer = new AtomicReference<>();
        if( model != null ) {
            model.depthFirstTraversal(s -> composer.compareAndSet(null, s.getControl(AnimComposer.class)));
        }
        return composer.get() != null && composer.get().getAction(clip) != null
               && composer.get().getCurrentAction(PlayerSession.ANIMATION_LAYER.getLayer()) == composer.get().getAction(clip);
    }

    @Test
    public void worldIsDrawnAndFollowsTheWalkingPlayerWhoWalksAndStandsAnimated() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.waitFor(() -> hasGeometry(game.app.getRootNode(), "leafNode:"));

        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        Vec3d start = game.call(() -> avatar.getPosition().clone());
        MovementState movement = game.call(() -> game.app.getStateManager().getState(MovementState.class));
        game.waitFor(() -> plays(game, "Idle"));
        game.call(() -> { movement.valueChanged(MovementState.F_MOVE, InputState.Positive, 0); return null; });
        try {
            game.waitFor(() -> avatar.getPosition().distance(start) > 1 && plays(game, "Walk"));
        } finally {
            game.call(() -> { movement.valueChanged(MovementState.F_MOVE, InputState.Off, 0); return null; });
        }
        game.waitFor(() -> plays(game, "Idle"));
    }

    @Test
    public void emptyHandPressesAndClicksOnABlockDigAndLook() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData server = game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer().getEntityData());
        game.waitFor(() -> server.getComponent(game.avatar, Holding.class) != null);
        Holding held = server.getComponent(game.avatar, Holding.class);
        MovementState movement = game.call(() -> game.app.getStateManager().getState(MovementState.class));
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        World world = game.call(() -> game.session.getWorld());
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        server.removeComponent(game.avatar, Holding.class);
        try {
            game.call(() -> { movement.setPitch(1.2); return null; });
            game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) == null
                               && avatar.pick(avatar.getViewRay(), 10).hasNext());
            Vec3i block = game.call(() -> avatar.pick(avatar.getViewRay(), 10).next().getBlock());
            for( int button : new int[] {1, 0} ) {
                game.call(() -> { mapper.onMouseButtonEvent(new MouseButtonEvent(button, true, 640, 400)); return null; });
                game.call(() -> { mapper.onMouseButtonEvent(new MouseButtonEvent(button, false, 640, 400)); return null; });
            }
            game.waitFor(() -> game.label("You see: ") != null && world.getWorldCell(block.x, block.y, block.z) == 0);
            assertNull(game.call(() -> game.label("Can't do that")));
        } finally {
            server.setComponent(game.avatar, held);
            game.call(() -> { movement.setPitch(0); return null; });
        }
    }

    @Test
    public void theHeldDiggerDigsAndPlacesTheChosenType() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) != null);
        EntityId tool = game.session.getEntityData().getComponent(game.avatar, Holding.class).getTarget();
        World world = game.call(() -> game.session.getWorld());
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        Vec3d feet = game.call(() -> avatar.getPosition().clone());
        Vec3i ground = new Vec3i((int)Math.floor(feet.x), (int)Math.floor(feet.y) - 1, (int)Math.floor(feet.z));
        game.waitFor(() -> world.getWorldCell(ground.x, ground.y, ground.z) != 0);

        BlockHit hit = new BlockHit(feet, ground, 0, 0, new Vec3d(0, 1, 0));
        game.session.getGameSession().runAction(tool, DiggerManipulator.ACTION_DIG, hit);
        game.waitFor(() -> world.getWorldCell(ground.x, ground.y, ground.z) == 0);

        BlockHit below = new BlockHit(feet, ground.add(0, -1, 0), 0, 0, new Vec3d(0, 1, 0));
        game.session.getGameSession().runAction(tool, BlockTypeSelectionState.ACTION_SELECT_TYPE, 5, 0);
        game.session.getGameSession().runAction(tool, DiggerManipulator.ACTION_PLACE, below);
        game.waitFor(() -> MaskUtils.getType(world.getWorldCell(ground.x, ground.y, ground.z)) == 5);
    }

    @Test
    public void theStartingSoundLoopsNearTheSpawn() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.waitFor(() -> {
            Spatial sounds = game.app.getRootNode().getChild("soundRoot");
            return sounds instanceof Node && ((Node)sounds).getQuantity() == 1 && ((AudioNode)((Node)sounds).getChild(0)).isLooping();
        });
    }

    @Test
    public void consoleRunsLocalAndServerCommands() throws Exception {
        InGameHarness game = InGameHarness.shared();
        CommandConsoleState console = game.call(() -> game.app.getStateManager().getState(CommandConsoleState.class));
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("/echo local-answer")));
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("~ping")));
        game.waitFor(() -> showsText(game.app.getGuiNode(), "local-answer")
                           && showsText(game.app.getGuiNode(), "pong"));
    }

    @Test
    public void escMenuOpensAndResumeReturnsControl() throws Exception {
        InGameHarness game = InGameHarness.shared();
        game.call(() -> { game.session.openGameMenu(); return null; });
        assertTrue(game.call(() -> game.app.getStateManager().getState(InGameMenuState.class).isEnabled()));
        assertFalse(game.call(() -> game.app.getStateManager().getState(MovementState.class).isEnabled()));
        game.call(() -> { game.session.trigger(GameSessionState.T_RETURN_TO_GAME); return null; });
        assertFalse(game.call(() -> game.app.getStateManager().getState(InGameMenuState.class).isEnabled()));
        assertTrue(game.call(() -> game.app.getStateManager().getState(MovementState.class).isEnabled()));
    }

    /** Presses and releases the mouse over the middle of the topmost shown button with this text. */
    private static void mouseClick( InGameHarness game, String text ) throws Exception {
        game.waitFor(() -> game.find(Button.class, b -> text.equals(b.getText())) != null);
        game.call(() -> {
            // As a frame would before the click: a popup shown this frame has no world place yet
            game.app.getGuiNode().updateGeometricState();
            List<Button> found = new ArrayList<>();
            game.app.getGuiNode().depthFirstTraversal(s -> {
                if( s instanceof Button && text.equals(((Button)s).getText()) ) {
                    found.add((Button)s);
                }
            });
            Button b = Collections.max(found, Comparator.comparingDouble(c -> c.getWorldTranslation().z));
            Vector3f at = b.getWorldTranslation();
            Vector3f size = b.getSize().mult(b.getWorldScale());
            int x = (int)(at.x + size.x / 2);
            int y = (int)(at.y - size.y / 2);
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
        mouseClick(game, "Debug");
        game.waitFor(() -> game.label("Show Stars") != null);
        mouseClick(game, "User Interface");
        game.waitFor(() -> game.label("Object Text:") != null);
    }
}
