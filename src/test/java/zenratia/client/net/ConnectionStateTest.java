package zenratia.client.net;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.common.base.Suppliers;
import com.jme3.math.ColorRGBA;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.*;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.fsm.StateMachine;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import com.simsilica.mathd.trans.PositionTransition3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.es.MovementInput;
import zenratia.es.SkinColor;
import zenratia.net.AccountListener;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.sim.BlockHit;
import zenratia.server.GameServer;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  The client's connection, account and game sessions against the stand-in
 *  server over loopback on a free port.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
public class ConnectionStateTest {

    @TempDir
    Path temp;

    private GameServer server;
    private ConnectionState conn;
    private StateMachine<String, String> fsm;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private AccountClientService connect( String token ) throws Exception {
        WorldManager world = WorldManager.createWorld(new WorldLibrary(temp.toFile()).createWorldInfo("Test", "Islands", 7));
        int port;
        try( ServerSocket s = new ServerSocket(0) ) {
            port = s.getLocalPort();
        }
        server = new GameServer(world, token == null ? null : Suppliers.ofInstance(token), null, port, "test", new HashMap<>());
        server.start();
        fsm = new StateMachine<>();
        fsm.setStart("Connecting").addTransition("success", "Connected");
        fsm.addDefaultTermination("disconnect");
        fsm.start("test");
        conn = new ConnectionState(fsm, "127.0.0.1", port, null);
        AccountClientService account = conn.getService(AccountClientService.class);
        account.addAccountListener(new AccountListener() {
            public void challenge( String salt, List<String> caps ) {
                events.add("challenge:" + salt + ":" + caps);
            }
            public void loginStatus( boolean ok, String message ) {
                events.add("login:" + ok);
            }
            public void accountStatus( boolean ok, String message ) {
                events.add("account:" + ok);
            }
        });
        conn.initialize(null);
        return account;
    }

    private String next() throws InterruptedException {
        String e = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(e, "No answer from the server");
        return e;
    }

    private static void waitFor( BooleanSupplier test ) throws InterruptedException {
        for( int i = 0; i < 500 && !test.getAsBoolean(); i++ ) {
            Thread.sleep(20);
        }
        assertTrue(test.getAsBoolean());
    }

    @AfterEach
    public void close() {
        if( conn != null ) {
            conn.close();
        }
        if( server != null ) {
            server.close("Test over.");
        }
    }

    @Test
    public void passwordLoginNeedsTheAccountsPassword() throws Exception {
        AccountClientService account = connect(null);
        String challenge = next();
        assertTrue(challenge.startsWith("challenge:"));
        assertEquals("Connected", fsm.getCurrentState().getId());
        String salt = challenge.split(":")[1];

        account.createAccount("bob", "secret");
        assertEquals("account:true", next());

        account.login("bob", Map.of("SHA-512", sha("wrong", salt)));
        assertEquals("login:false", next());

        account.login("bob", Map.of("SHA-512", sha("secret", salt)));
        assertEquals("login:true", next());
        assertEquals("bob", conn.getEntityData().getComponent(account.getUserEntity(), Name.class).getName());
        assertNotNull(conn.getEntityData().getComponent(account.getWorldEntity(), Name.class));
    }

    private static String sha( String password, String salt ) {
        com.simsilica.account.base.HashAuthenticator h = com.simsilica.account.base.HashAuthenticator.SHA512;
        return h.hash(salt + h.hash(password));
    }

    @Test
    public void characterEntersTheWorldAndMoves() throws Exception {
        AccountClientService account = connect("for now");
        next();
        account.login("me@here", Map.of("token", "for now"));
        assertEquals("login:true", next());
        EntityId user = account.getUserEntity();
        EntityData ed = conn.getEntityData();

        EntitySet mine = ed.getEntities(Filters.fieldEquals(CreatedBy.class, "creatorId", user), CreatedBy.class, Name.class);
        CharacterSession chars = conn.getService(CharacterSession.class);
        EntityId hero = chars.createCharacter("Hero", new EntityComponent[] { new SkinColor(ColorRGBA.Brown) });
        waitFor(() -> { mine.applyChanges(); return mine.getEntity(hero) != null; });
        chars.updateCharacter(hero, new EntityComponent[] { new Name("Hero2") });
        waitFor(() -> { mine.applyChanges(); return "Hero2".equals(mine.getEntity(hero).get(Name.class).getName()); });
        assertTrue(chars.getCharacterPreviewShapeId(new EntityComponent[] { new SkinColor(ColorRGBA.Brown) }).contains(".sc"));
        assertNotNull(conn.getService(DataSession.class).getText("docs/lobby.txt"));

        account.enterWorld(hero);
        SpawnPosition spawn = ed.getComponent(hero, SpawnPosition.class);
        assertNotNull(spawn);
        GameSessionClientService game = conn.getService(GameSessionClientService.class);
        assertEquals(hero, game.getAvatar());

        WatchedEntity avatar = ed.watchEntity(hero, BodyPosition.class);
        game.setMovementInput(new MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        waitFor(() -> {
            avatar.applyChanges();
            BodyPosition pos = avatar.get(BodyPosition.class);
            PositionTransition3d last = pos == null || pos.getBuffer() == null ? null : pos.getBuffer().getLast();
            return last != null && last.getEndPosition().distance(spawn.getLocation()) > 0.5;
        });
    }

    @Test
    public void diggingChangesTheWorldOnTheClient() throws Exception {
        AccountClientService account = connect("for now");
        next();
        account.login("me@here", Map.of("token", "for now"));
        assertEquals("login:true", next());
        EntityId hero = conn.getService(CharacterSession.class).createCharacter("Digger", new EntityComponent[0]);
        account.enterWorld(hero);

        Vec3d spawn = conn.getEntityData().getComponent(hero, SpawnPosition.class).getLocation();
        World world = conn.getService(World.class);
        com.simsilica.mathd.Vec3i below = new com.simsilica.mathd.Vec3i((int)Math.floor(spawn.x), (int)spawn.y - 2, (int)Math.floor(spawn.z));
        assertNotNull(world.getLeaf(LeafId.fromWorld(below)));
        List<LeafChangeEvent> changes = new java.util.concurrent.CopyOnWriteArrayList<>();
        world.addLeafChangeListener(changes::add);
        conn.getService(GameSessionClientService.class).runAction(hero, "dig",
                new BlockHit(new Vec3d(below.x, below.y, below.z), below, 1, 1, new Vec3d(0, 1, 0)));
        waitFor(() -> !changes.isEmpty());
        assertEquals(0, world.getWorldCell(below.x, below.y, below.z));
    }
}
