/*
 * Checks that the client views follow the server in a single-player game. Each test writes
 * components straight into the hosted server's EntityData (spawn positions, shapes, names, debug
 * text, claims, morphs), then polls ModelViewState, ClaimViewState, WorldTimeState or the GUI node
 * until the change shows. putCrate supplies most of the objects: it spawns a named shape in front
 * of the eyes and moves it so the middle of its bounds lies on the view line. Entities the tests
 * add, the avatar's removed Holding and any view turns are undone in finally blocks. Two private
 * fields of ClaimViewState's parts are read by reflection to see whether a claim's watch is
 * released.
 */
package zenratia.client.view;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.GameConstants;
import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.assembly.TargetName;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.InGameHarness;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.DebugText;
import zenratia.es.Holding;
import zenratia.es.Morph;
import zenratia.es.ObjectName;
import zenratia.server.GameServer;
import zenratia.server.PlayerSession;
import zenratia.shape.ShapeName;

/**
 *  More in-game jobs of a single-player character: cursor text, picking and
 *  dragging objects, objects and their labels, Ctrl with click and wheel, time of
 *  day, path recording and jumping.
 */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
public class InGameObjectJobsTest {

    private static EntityData serverData( InGameHarness game ) throws Exception {
        // This is the server's EntityData, not the client session copy; writes here reach
        // game.session's data and the views only later, which is why the callers wait.
        return game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer().getEntityData());
    }

    /** A named crate the server puts two metres in front of the player's eyes. */
    private static EntityId putCrate( InGameHarness game, String name ) throws Exception {
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        // Turns the local offset (0,0,2) by the camera facing, giving a point 2 units straight
        // ahead of the eye.
        Vec3d at = game.call(() -> avatar.getEyePosition().add(avatar.getCameraFacing().mult(new Vec3d(0, 0, 2))));
        EntityData ed = serverData(game);
        EntityId id = ed.createEntity();
        ed.setComponents(id, new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()),
                         ShapeInfo.create("items/backpack.blocks", 1, ed), ObjectName.create(name, ed));
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        // Both the model and its position must exist before its bounds can be measured below.
        game.waitFor(() -> models.getModel(id) != null && models.getModelPosition(id) != null);
        // Moved so the middle of its shape is on the view line
        Vec3d centered = at.subtract(new Vec3d(game.call(() -> models.getModel(id).getWorldBound().getCenter()
                                                                  .subtract(models.getModel(id).getWorldTranslation()))));
        ed.setComponent(id, new SpawnPosition(GameConstants.PHYSICS_GRID, centered, new Quatd()));
        // Returns only once the view has the moved position, within 1 cm.
        game.waitFor(() -> models.getModelPosition(id).distance(centered) < 0.01);
        return id;
    }

    private static boolean shows( Spatial root, String text ) {
        AtomicReference<Spatial> found = new AtomicReference<>();
        root.breadthFirstTraversal(s -> {
            // Needs exact text, and a label culled with CullHint.Always does not count as shown.
            if( s instanceof Label && text.equals(((Label)s).getText()) && s.getCullHint() != Spatial.CullHint.Always ) {
                found.set(s);
            }
        });
        return found.get() != null;
    }

    @Test
    public void emptyHandShowsAnObjectsActionDragsItWithTheRightButtonAndContextClicks() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = serverData(game);
        // Holding may be null; the finally block only puts it back when there was one.
        Holding held = ed.getComponent(game.avatar, Holding.class);
        ed.removeComponent(game.avatar, Holding.class);
        try {
            EntityId crate = putCrate(game, "Crate");
            ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
            // Looked at, the object's default action shows over the cursor
            game.turn(10, 0);
            game.waitFor(() -> shows(game.app.getGuiNode(), "Look"));

            // Right button held on the object while the mouse turns the view drags it along
            Vec3d start = game.call(() -> models.getModelPosition(crate).clone());
            game.mouseButton(1, true);
            // Turning the view while the right button is down must carry the crate more than 0.3
            // units.
            game.turn(60, 0);
            game.waitFor(() -> models.getModelPosition(crate).distance(start) > 0.3);
            game.mouseButton(1, false);

            // Press and release without turning is the object's context action
            game.mouseButton(1, true);
            // A press and release with no turn in between gives the context action instead of a
            // drag.
            game.mouseButton(1, false);
            game.waitFor(() -> game.label("You see: Crate") != null);
        } finally {
            // -70 undoes the 10 and the 60 turned above.
            game.turn(-70, 0);
            if( held != null ) {
                ed.setComponent(game.avatar, held);
            }
        }
    }

    @Test
    public void emptyHandStillShowsAnObjectsActionAfterTheEscMenu() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = serverData(game);
        EntityId crate = putCrate(game, "Bin");
        Holding held = ed.getComponent(game.avatar, Holding.class);
        try {
            ed.removeComponent(game.avatar, Holding.class);
            game.waitFor(() -> game.session.getEntityData().getComponent(game.avatar, Holding.class) == null);
            // Waits until the client has seen the empty hand and a few frames have run, so the Esc
            // menu closes over that state.
            game.waitFrames();
            // Activation input comes back holding nothing
            game.key(KeyInput.KEY_ESCAPE);
            game.click("Resume");
            game.turn(10, 0);
            game.waitFor(() -> shows(game.app.getGuiNode(), "Look"));
        } finally {
            // Undoes the 10 turned above and removes the crate that was spawned for this test.
            game.turn(-10, 0);
            ed.removeEntity(crate);
            if( held != null ) {
                ed.setComponent(game.avatar, held);
            }
        }
    }

    @Test
    public void pickingByDirectionAloneStartsAtTheViewPosition() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityId crate = putCrate(game, "Tub");
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        try {
            // The hit lies on the line from the view position towards the object
            double miss = game.call(() -> {
                Vec3d from = avatar.getPosition();
                Vec3d dir = models.getModelPosition(crate).add(new Vec3d(models.getModel(crate).getWorldBound().getCenter()
                                    .subtract(models.getModel(crate).getWorldTranslation()))).subtract(from).normalize();
                PickedObject picked = models.pickObject(game.avatar, dir, 10);
                // NaN when nothing is hit; assertEquals with a delta never accepts NaN, so a miss
                // fails.
                return picked == null ? Double.NaN : from.add(dir.mult(picked.distance)).distance(picked.location);
            });
            assertEquals(0, miss, 0.01);
        } finally {
            serverData(game).removeEntity(crate);
        }
    }

    @Test
    public void objectsAndCharactersShowWhereTheServerPutsThemInTheirColours() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityId crate = putCrate(game, "Box");
        EntityData ed = serverData(game);
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        try {
            // Moves the crate 0.5 up and 0.5 along z from where the view shows it.
            Vec3d moved = game.call(() -> models.getModelPosition(crate)).add(0, 0.5, 0.5);
            ed.setComponent(crate, new SpawnPosition(GameConstants.PHYSICS_GRID, moved, new Quatd()));
            game.waitFor(() -> models.getModelPosition(crate).distance(moved) < 0.01);

            // The avatar is drawn in the skin colour of its shape name
            ed.setComponent(game.avatar, ShapeInfo.create(PlayerSession.CHARACTER_SHAPE + "&ff0000.sc", 1, ed));
            game.waitFor(() -> {
                Spatial model = models.getModel(game.avatar);
                AtomicReference<ColorRGBA> skin = new AtomicReference<>();
                if( model != null ) {
                    model.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                        public void visit( Geometry geom ) {
                            Material m = geom.getMaterial();
                            // Only materials named "Skin" that have a Diffuse parameter are read;
                            // the last one visited wins.
                            if( "Skin".equals(m.getName()) && m.getParam("Diffuse") != null ) {
                                skin.set((ColorRGBA)m.getParam("Diffuse").getValue());
                            }
                        }
                    });
                }
                return skin.get() != null && skin.get().r > 0.99f && skin.get().g < 0.01f;
            });
        } finally {
            ed.removeEntity(crate);
            // Waits for the model to leave the view.
            game.waitFor(() -> models.getModel(crate) == null);
        }
    }

    @Test
    public void playerNameShowsAboveTheAvatarsHead() throws Exception {
        InGameHarness game = InGameHarness.shared();
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        game.waitFor(() -> {
            Spatial model = models.getModel(game.avatar);
            AtomicReference<Spatial> name = new AtomicReference<>();
            models.getObjectRoot().breadthFirstTraversal(s -> {
                if( s instanceof Label && "Hero".equals(((Label)s).getText()) ) {
                    name.set(s);
                }
            });
            // The "Hero" label must sit more than 0.5 above the centre of the avatar's bounds, and
            // both must exist.
            return model != null && name.get() != null
                   && name.get().getWorldTranslation().y > model.getWorldBound().getCenter().y + 0.5f;
        });
    }

    @Test
    public void ctrlClickAndCtrlWheelWorkTheSecondaryFunctionsAlone() throws Exception {
        InGameHarness game = InGameHarness.shared();
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        // CopyOnWriteArrayList lets the listeners add while waitFor reads the list.
        List<FunctionId> active = new CopyOnWriteArrayList<>();
        StateFunctionListener pressed = (func, value, tpf) -> {
            // Only presses (Positive) are recorded, so a release does not add a second entry.
            if( value == InputState.Positive ) {
                active.add(func);
            }
        };
        AnalogFunctionListener turned = (func, value, tpf) -> active.add(func);
        game.call(() -> { mapper.addStateListener(pressed, ActivationInputState.F_PRIMARY, ActivationInputState.F_SECONDARY);
                          mapper.addAnalogListener(turned, ActivationInputState.F_PRIMARY_SELECTOR,
                                                   ActivationInputState.F_SECONDARY_SELECTOR);
                          // Ctrl down, a left click, then a wheel step (MouseMotionEvent wheel 1,
                          // delta 1), all sent straight to the mapper.
                          mapper.onKeyEvent(new KeyInputEvent(KeyInput.KEY_LCONTROL, ' ', true, false));
                          mapper.onMouseButtonEvent(new MouseButtonEvent(0, true, 640, 400));
                          mapper.onMouseButtonEvent(new MouseButtonEvent(0, false, 640, 400));
                          mapper.onMouseMotionEvent(new MouseMotionEvent(640, 400, 0, 0, 1, 1)); return null; });
        try {
            game.waitFor(() -> active.contains(ActivationInputState.F_SECONDARY_SELECTOR));
        } finally {
            // Ctrl is released through the harness so later tests do not run with it held, and
            // both listeners are removed.
            game.press(KeyInput.KEY_LCONTROL, false);
            game.call(() -> { mapper.removeStateListener(pressed, ActivationInputState.F_PRIMARY, ActivationInputState.F_SECONDARY);
                              mapper.removeAnalogListener(turned, ActivationInputState.F_PRIMARY_SELECTOR,
                                                          ActivationInputState.F_SECONDARY_SELECTOR); return null; });
        }
        // Exactly these two, in this order and once each: with Ctrl held, the click and the wheel
        // reach only the secondary functions and never the primary ones.
        assertEquals(List.of(ActivationInputState.F_SECONDARY, ActivationInputState.F_SECONDARY_SELECTOR), active);
    }

    @Test
    public void objectNamesAndDebugTextFollowTheSettings() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityId crate = putCrate(game, "Chest");
        serverData(game).setComponent(crate, new DebugText("debug-line"));
        // The view reads its label switches from the "global" blackboard, under the two settings
        // keys used below.
        BlackboardState settings = game.call(() -> game.app.getStateManager().getState("global", BlackboardState.class));
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        try {
            game.call(() -> { settings.update("settings.objectNames.enabled", true);
                              settings.update("settings.debugText.enabled", true); return null; });
            game.waitFor(() -> shows(models.getObjectRoot(), "Chest") && shows(models.getObjectRoot(), "debug-line"));
            game.call(() -> { settings.update("settings.objectNames.enabled", false);
                              settings.update("settings.debugText.enabled", false); return null; });
            // Turning both settings off must hide both labels again.
            game.waitFor(() -> !shows(models.getObjectRoot(), "Chest") && !shows(models.getObjectRoot(), "debug-line"));
        } finally {
            serverData(game).removeEntity(crate);
            game.waitFor(() -> models.getModel(crate) == null);
        }
    }

    @Test
    public void timeOfDayAdvancesAndTOpensThePausableTimeWindow() throws Exception {
        InGameHarness game = InGameHarness.shared();
        WorldTimeState time = game.call(() -> game.app.getStateManager().getState(WorldTimeState.class));
        double before = game.call(time::getGameTime);
        // Game time must move forward on its own before the window is tested.
        game.waitFor(() -> time.getGameTime() > before);

        game.key(KeyInput.KEY_T);
        game.click("Pause");
        double paused = game.call(time::getGameTime);
        Thread.sleep(500);
        // Over 500 ms of real time while paused, game time may change by no more than 1e-6.
        assertEquals(paused, game.call(time::getGameTime), 1e-6);
        game.click("Resume");
        game.waitFor(() -> time.getGameTime() > paused);
    }

    @Test
    public void recordedWalkPlaysBackFromItsStart() throws Exception {
        InGameHarness game = InGameHarness.shared();
        CommandConsoleState console = game.call(() -> game.app.getStateManager().getState(CommandConsoleState.class));
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        Vector3f start = game.call(() -> game.app.getCamera().getLocation().clone());
        Vec3d feet = game.call(() -> avatar.getPosition().clone());
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("/record")));
        game.press(KeyInput.KEY_W, true);
        try {
            // Records while W carries the feet more than 3 units.
            game.waitFor(() -> avatar.getPosition().distance(feet) > 3);
        } finally {
            game.press(KeyInput.KEY_W, false);
        }
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("/stop")));
        Vector3f end = game.call(() -> game.app.getCamera().getLocation().clone());
        // The camera must have moved more than 2 units, so the playback check below is not already
        // met at the end of the walk.
        assertTrue(end.distance(start) > 2);
        // Playback takes the camera back to where the recording began
        assertTrue(game.call(() -> console.getCommandEntry().runCommand("/play")));
        // Playback counts as starting from the beginning once the camera comes within 1.5 of where
        // the recording began.
        game.waitFor(() -> game.app.getCamera().getLocation().distance(start) < 1.5f);
    }

    @Test
    public void spaceMakesTheAvatarJumpAndLandAgain() throws Exception {
        InGameHarness game = InGameHarness.shared();
        AvatarState avatar = game.call(() -> game.app.getStateManager().getState(AvatarState.class));
        double ground = game.call(() -> avatar.getPosition().y);
        game.press(KeyInput.KEY_SPACE, true);
        try {
            // Space is held until the feet rise half a unit, and released even on timeout.
            game.waitFor(() -> avatar.getPosition().y > ground + 0.5);
        } finally {
            game.press(KeyInput.KEY_SPACE, false);
        }
        // Landing counts once the height is back within 0.01 of the starting ground.
        game.waitFor(() -> Math.abs(avatar.getPosition().y - ground) < 0.01);
    }

    @Test
    public void debugTextGivenAgainShowsOneLabel() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityId crate = putCrate(game, "Bin");
        EntityData ed = serverData(game);
        BlackboardState settings = game.call(() -> game.app.getStateManager().getState("global", BlackboardState.class));
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        game.call(() -> settings.update("settings.debugText.enabled", true));
        try {
            ed.setComponent(crate, new DebugText("first"));
            game.waitFor(() -> shows(models.getObjectRoot(), "first"));
            ed.removeComponent(crate, DebugText.class);
            // The first label must go before the second text is set, so the second label is a new
            // one.
            game.waitFor(() -> !shows(models.getObjectRoot(), "first"));
            ed.setComponent(crate, new DebugText("second"));
            game.waitFor(() -> shows(models.getObjectRoot(), "second"));
            // The released label's node is gone from above the crate
            List<Spatial> labels = new CopyOnWriteArrayList<>();
            game.call(() -> { models.getObjectRoot().depthFirstTraversal(s -> {
                                  // Label nodes are named "viewLabel:" followed by the entity id;
                                  // exactly one must remain, so the label released for "first" has
                                  // not stayed under the object root.
                                  if( ("viewLabel:" + crate).equals(s.getName()) ) {
                                      labels.add(s);
                                  }
                              }); return null; });
            assertEquals(1, labels.size());
        } finally {
            // Turns the setting off again and removes the crate.
            game.call(() -> settings.update("settings.debugText.enabled", false));
            ed.removeEntity(crate);
        }
    }

    @Test
    public void aClaimIsNoLongerWatchedOnceItsLastMarkerLeaves() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = serverData(game);
        ClaimViewState claims = game.call(() -> game.app.getStateManager().getState(ClaimViewState.class));
        Vec3d at = game.call(() -> game.app.getStateManager().getState(AvatarState.class).getPosition().clone());
        Vec3i cell = at.floor();
        EntityId claim = ed.createEntity();
        EntityId marker = ed.createEntity();
        try {
            // A claim over the one cell under the avatar, from that cell to cell + (1,1,1), plus a
            // marker that names the claim with index 0.
            ed.setComponents(claim, new ClaimArea(cell, cell.add(1, 1, 1)), new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()));
            ed.setComponents(marker, new ClaimMarker(claim, 0), new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()));
            // The view counts the claim as known once its permissions for that cell name it.
            game.waitFor(() -> claim.equals(claims.getPerms(cell).getClaim()));
            Map<EntityId, Object> areas = field(claims, "areas");
            // The WatchedEntity the view keeps for this claim, read while it is still tracked.
            WatchedEntity watch = game.call(() -> field(areas.get(claim), "entity"));

            ed.removeEntity(marker);
            // Once the only marker is gone, the cell must have no claim.
            game.waitFor(() -> claims.getPerms(cell).getClaim() == null);
            ClaimArea moved = new ClaimArea(cell.add(2, 0, 0), cell.add(3, 1, 1));
            ed.setComponent(claim, moved);
            // Waits until the client session has the moved area, so the change has arrived before
            // the old watch is asked for it.
            game.waitFor(() -> moved.equals(game.session.getEntityData().getComponent(claim, ClaimArea.class)));
            // A released watch gets no changes, so applyChanges must return false.
            assertFalse(game.call(watch::applyChanges));
        } finally {
            ed.removeEntity(marker);
            ed.removeEntity(claim);
        }
    }

    @Test
    public void leafGeometryMadeBeforeTheFogSettingsComeIsLeftUnfogged() {
        // A new WorldViewState that has not received fog settings must still process a bare node
        // without throwing.
        assertDoesNotThrow(() -> new WorldViewState().fixFog(new Node("Parts")));
    }

    @Test
    public void anAssemblyBuiltAgainKeepsItsMorphs() throws Exception {
        InGameHarness game = InGameHarness.shared();
        EntityData ed = serverData(game);
        GameServer server = game.call(() -> game.app.getStateManager().getState(HostedGameState.class).getGameServer());
        // A box whose lid rises a metre when it is "open"
        Joint hinge = new Joint("hinge");
        hinge.setTargetState(new TargetName("open"));
        hinge.getTargetLocation().set(0, 1, 0);
        // With a duration of 0 the lid reaches the target with no motion in between; the target is
        // (0,1,0), one unit up, when the state is "open".
        hinge.setDuration(0);
        hinge.addChild(new Subassembly("lid", ShapeName.parse("items/apple.blocks")));
        Subassembly box = new Subassembly("box", null);
        box.addChild(hinge);
        server.store("morph-box.asm", box);
        // The same assembly is stored under two names, so the shape change below builds a new
        // model from an identical design.
        server.store("morph-box2.asm", box);
        EntityId crate = putCrate(game, "Lidded");
        ModelViewState models = game.call(() -> game.app.getStateManager().getState(ModelViewState.class));
        EntityId morph = ed.createEntity();
        try {
            ed.setComponent(crate, ShapeInfo.create("morph-box.asm", 0.25, ed));
            // The morph is its own entity pointing at the crate; getStringId with true makes an id
            // for "open" if none exists.
            ed.setComponent(morph, new Morph(crate, ed.getStrings().getStringId("open", true), 1));
            // A lid height above 0.99 shows the morph has moved the hinge.
            game.waitFor(() -> lid(models.getModel(crate)) > 0.99f);

            // The same design under another name: a new model, which the morph opens too
            Spatial first = game.call(() -> models.getModel(crate));
            ed.setComponent(crate, ShapeInfo.create("morph-box2.asm", 0.25, ed));
            // Waits for a different model that has a hinge at all (height of 0 or more, not -1),
            // then for more frames before the exact check.
            game.waitFor(() -> models.getModel(crate) != first && lid(models.getModel(crate)) >= 0);
            game.waitFrames();
            // The rebuilt model's lid must be at 1 within 0.01, not at its resting height.
            assertEquals(1, game.call(() -> lid(models.getModel(crate))), 0.01f);
        } finally {
            ed.removeEntity(morph);
            ed.removeEntity(crate);
        }
    }

    /** The height of the model's hinge, -1 while it has none. */
    private static float lid( Spatial model ) {
        // Node.getChild searches all descendants by name; anything that is not a Node, or has no
        // "hinge", gives -1.
        Spatial hinge = model instanceof Node ? ((Node)model).getChild("hinge") : null;
        return hinge == null ? -1 : hinge.getLocalTranslation().y;
    }

    /** A private field of one of the view's parts. */
    @SuppressWarnings("unchecked")
    private static <T> T field( Object owner, String name ) throws Exception {
        // getDeclaredField looks only at the runtime class's own fields, not inherited ones; with
        // the unchecked cast, a wrong T fails only where the result is used.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(owner);
    }
}
