// Stand-in for the game's server (zenratia.server): one connected player's sessions.
package zenratia.server;

import java.io.*;
import java.util.*;

import com.jme3.math.ColorRGBA;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.account.base.HashAuthenticator;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.*;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.net.BodyPositionMessage;
import com.simsilica.net.ListenerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenratia.GameConstants;
import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.es.*;
import zenratia.net.*;

/**
 *  A STAND-IN server's sessions for one connection: account (challenge, login by
 *  token or salted password hash, account creation, entering the world),
 *  characters, data (texts, cell arrays, designs) and the game (movement, the
 *  named actions in their plainest form, shell commands, saved designs).
 *  Answers go back to the client as listener calls.
 */
public class PlayerSession implements AccountSession, CharacterSession, DataSession, GameSession {

    static Logger log = LoggerFactory.getLogger(PlayerSession.class);

    public static final String CHARACTER_SHAPE = "Models/Characters/human.gltf";
    public static final double WALK_SPEED = 4;
    public static final double JUMP_SPEED = 6;
    public static final double GRAVITY = 20;
    /** The avatar's animation layer; its frames carry the action index (Idle 0, Walk 1) and time. */
    public static final LayerConfig ANIMATION_LAYER = new LayerConfig("Default", "Idle", "Walk");

    private final GameServer server;
    private final EntityData ed;
    private final HostedConnection conn;
    private final AccountListener account;
    private final GameSessionListener game;
    private String salt;
    private EntityId user;
    private EntityId avatar;
    private EntityId animation;
    private volatile MovementInput input;
    private Vec3d position;
    private Quatd rotation = new Quatd();
    private long lastTime;
    private double fallSpeed;

    public PlayerSession( GameServer server, HostedConnection conn ) {
        this.server = server;
        this.ed = server.getEntityData();
        this.conn = conn;
        this.account = ListenerMessage.proxy(AccountListener.class, conn);
        this.game = ListenerMessage.proxy(GameSessionListener.class, conn);
    }

    /**
     *  Shares this session with the client under each of its interfaces.
     */
    public void share( RmiRegistry rmi ) {
        rmi.share(this, AccountSession.class);
        rmi.share(this, CharacterSession.class);
        rmi.share(this, DataSession.class);
        rmi.share(this, GameSession.class);
    }

    public EntityId getAvatarId() {
        return avatar;
    }

    public synchronized Vec3d getPosition() {
        return position == null ? null : position.clone();
    }

    /**
     *  The connection is gone: the avatar keeps its place for the next time.
     */
    public synchronized void leave() {
        if( avatar != null && position != null ) {
            ed.setComponent(avatar, new SpawnPosition(GameConstants.PHYSICS_GRID, position.clone(), rotation.clone()));
            ed.removeComponent(avatar, BodyPosition.class);
            ed.removeEntity(animation);
        }
        avatar = null;
    }

    // ---- AccountSession

    @Override
    public synchronized void requestChallenge() {
        salt = Long.toHexString(new Random().nextLong()) + Long.toHexString(System.nanoTime());
        account.challenge(salt, new ArrayList<>(List.of(HashAuthenticator.SHA512.getName())));
    }

    /**
     *  The account entity of the user id: the lowest one with that Name and a password.
     */
    protected EntityId findAccount( String userId ) {
        for( EntityId id : ed.findEntities(Filters.fieldEquals(Name.class, "name", userId), Name.class, ServerAccount.class) ) {
            return id;
        }
        return null;
    }

    @Override
    public synchronized void login( String userId, Map<String, Object> credentials ) {
        Object token = credentials.get("token");
        String sha = HashAuthenticator.SHA512.getName();
        EntityId found = null;
        if( token != null ) {
            if( server.getTokenSupplier() != null && token.equals(server.getTokenSupplier().get()) ) {
                found = server.getWorldManager().findNamedEntity(userId);
                if( found == null ) {
                    found = ed.createEntity();
                    ed.setComponent(found, new Name(userId));
                }
            }
        } else if( credentials.get(sha) != null && salt != null ) {
            EntityId id = findAccount(userId);
            ServerAccount acct = id == null ? null : ed.getComponent(id, ServerAccount.class);
            if( acct != null && HashAuthenticator.SHA512.hash(salt + acct.getPasswordHash()).equals(credentials.get(sha)) ) {
                found = id;
            }
        }
        if( found == null ) {
            log.info("Login failed for:" + userId);
            account.loginStatus(false, "Invalid user ID or password.");
            return;
        }
        user = found;
        server.getChat().startHostingOnConnection(conn, userId);
        log.info("Logged in:" + userId + " as:" + user);
        account.loginStatus(true, "Welcome, " + userId + ".");
    }

    @Override
    public synchronized void createAccount( String userId, Map<String, Object> credentials ) {
        Object hash = credentials.get(HashAuthenticator.SHA512.getName());
        if( userId == null || userId.isBlank() || hash == null ) {
            account.accountStatus(false, "A user ID and a password are needed.");
        } else if( findAccount(userId) != null ) {
            account.accountStatus(false, "User ID already taken:" + userId);
        } else {
            EntityId id = ed.createEntity();
            ed.setComponents(id, new Name(userId), new ServerAccount(String.valueOf(hash)));
            account.accountStatus(true, "Account created:" + userId);
        }
    }

    @Override
    public EntityId getUserEntity() {
        return user;
    }

    @Override
    public EntityId getWorldEntity() {
        return server.getWorldEntity();
    }

    @Override
    public synchronized void enterWorld( EntityId characterId ) {
        leave();
        SpawnPosition spawn = ed.getComponent(characterId, SpawnPosition.class);
        if( spawn == null || spawn.getLocation().y < 0 ) {
            spawn = new SpawnPosition(GameConstants.PHYSICS_GRID, server.getSpawnPoint(), new Quatd());
            ed.setComponent(characterId, spawn);
        }
        position = spawn.getLocation().clone();
        rotation = spawn.getOrientation() == null ? new Quatd() : spawn.getOrientation().clone();
        lastTime = System.nanoTime();
        ed.setComponents(characterId, new BodyPosition(),
                         ShapeInfo.create(getCharacterPreviewShapeId(new EntityComponent[] {
                             ed.getComponent(characterId, HairColor.class),
                             ed.getComponent(characterId, SkinColor.class) }), 1, ed),
                         ObjectTypeInfo.create("PlayerCharacter", ed));
        animation = ed.createEntity();
        ed.setComponents(animation, new BodyPosition(), new AnimationConfig(characterId, List.of(ANIMATION_LAYER), List.of()));
        if( ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", characterId), ContainedIn.class) == null ) {
            StartContent.give(server, characterId, position);
        }
        avatar = characterId;
        game.setAvatar(avatar);
        log.info("Entered world:" + characterId + " at:" + position);
    }

    // ---- CharacterSession

    @Override
    public synchronized EntityId createCharacter( String name, EntityComponent[] components ) {
        if( user == null ) {
            throw new IllegalStateException("Not logged in");
        }
        EntityId id = ed.createEntity();
        ed.setComponents(id, new Name(name), new CreatedBy(user));
        setCharacterComponents(id, components);
        return id;
    }

    @Override
    public synchronized void updateCharacter( EntityId characterId, EntityComponent[] components ) {
        setCharacterComponents(characterId, components);
    }

    protected void setCharacterComponents( EntityId id, EntityComponent[] components ) {
        for( EntityComponent c : components ) {
            if( c != null && !(c instanceof CreatedBy) && !(c instanceof ServerAccount) ) {
                ed.setComponent(id, c);
            }
        }
    }

    @Override
    public String getCharacterPreviewShapeId( EntityComponent[] components ) {
        StringBuilder sb = new StringBuilder(CHARACTER_SHAPE);
        for( EntityComponent c : components ) {
            if( c instanceof SkinColor ) {
                sb.append('&').append(hex(((SkinColor)c).getColor())).append(".sc");
            } else if( c instanceof HairColor ) {
                sb.append('&').append(hex(((HairColor)c).getColor())).append(".hc");
            }
        }
        return sb.toString();
    }

    private static String hex( ColorRGBA c ) {
        return String.format("%02x%02x%02x", Math.round(c.r * 255), Math.round(c.g * 255), Math.round(c.b * 255));
    }

    // ---- DataSession

    @Override
    public void setLocale( String locale ) {
        log.info("Locale:" + locale);
    }

    @Override
    public String getText( String id ) {
        return server.getText(id);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return (CellArray)server.load(id.getId() + ".ca");
    }

    @Override
    public Subassembly getSubassembly( SubassemblyId id ) {
        return (Subassembly)server.load(id.getId() + ".asm");
    }

    // ---- GameSession

    @Override
    public EntityId getAvatar() {
        return avatar;
    }

    @Override
    public void setMovementInput( MovementInput input ) {
        this.input = input;
    }

    /**
     *  Walks the avatar by its input (along the ground, facing the input's yaw, jumping
     *  on flag 1) and sends its position to every client.
     */
    public synchronized void move( long now, double tpf ) {
        if( avatar == null || position == null ) {
            return;
        }
        Vec3d from = position.clone();
        Quatd fromRot = rotation.clone();
        MovementInput in = input;
        boolean walking = false;
        if( in != null && in.getRotation() != null ) {
            double[] angles = in.getRotation().toAngles(null);
            rotation = new Quatd().fromAngles(0, angles[1], 0);
            Vec3d forces = in.getForces();
            if( forces != null && forces.lengthSq() > 0 ) {
                walking = true;
                Vec3d step = rotation.mult(forces).mult(WALK_SPEED * tpf);
                position = new Vec3d(position.x + step.x, position.y, position.z + step.z);
            }
        }
        // Falls under gravity to the ground; a jump starts only from the ground.
        double ground = server.groundHeight(position.x, position.z);
        if( in != null && (in.getFlags() & 1) != 0 && position.y <= ground ) {
            fallSpeed = JUMP_SPEED;
        }
        fallSpeed -= GRAVITY * tpf;
        position.y += fallSpeed * tpf;
        if( position.y <= ground ) {
            position.y = ground;
            fallSpeed = 0;
        }
        BodyPositionMessage msg = new BodyPositionMessage(avatar, lastTime, from, fromRot, now, position.clone(),
                                                          rotation.clone(), true);
        Quatd action = walking ? new Quatd(1, 0, 0, 0) : new Quatd();
        BodyPositionMessage anim = new BodyPositionMessage(animation, lastTime, new Vec3d(lastTime / 1e9, 0, 0), action,
                                                           now, new Vec3d(now / 1e9, 0, 0), action, true);
        lastTime = now;
        for( PlayerSession s : server.getSessions() ) {
            try {
                s.conn.send(msg);
                s.conn.send(anim);
            } catch( RuntimeException e ) {
                log.debug("Not sent to closed connection:" + s.conn);
            }
        }
    }

    @Override
    public void executeCommand( String command, EntityId target, Object... args ) {
        log.info("executeCommand(" + command + ", " + target + ", " + Arrays.toString(args) + ")");
    }

    @Override
    public synchronized void runAction( EntityId target, String action, Object... args ) {
        log.info("runAction(" + target + ", " + action + ", " + Arrays.toString(args) + ")");
        try {
            if( !Actions.run(this, server, target, action, args == null ? new Object[0] : args) ) {
                game.newConsoleMessage("Nothing happens (" + action + ").");
            }
        } catch( RuntimeException e ) {
            log.warn("Error running action:" + action, e);
            game.showPrompt(target, PromptType.Message, "Can't do that: " + e.getMessage());
        }
    }

    public GameSessionListener getListener() {
        return game;
    }

    @Override
    public void executeShell( String command ) {
        String[] parts = command.trim().split("\\s+", 2);
        switch( parts[0] ) {
            case "ping":
                game.newConsoleMessage("pong: connection " + conn.getId() + " at " + conn.getAddress());
                break;
            default:
                game.newConsoleMessage("Unknown command:" + parts[0]);
        }
    }

    @Override
    public synchronized void saveBlueprintData( BlueprintData data ) {
        String cells = UUID.randomUUID().toString();
        server.store(cells + ".ca", data.array);
        EntityId id = data.id != null ? data.id : ed.createEntity();
        ed.setComponents(id, new BlueprintInfo(data.name, avatar, data.offset),
                         ObjectName.create(data.objectName, ed),
                         ShapeInfo.create((data.carved ? "c_" : "") + cells + ".ca", data.scale, ed));
    }

    @Override
    public synchronized void saveAssemblyBlueprintData( AssemblyBlueprintData data ) {
        String sub = UUID.randomUUID().toString();
        server.store(sub + ".asm", data.subassembly);
        EntityId id = data.id != null ? data.id : ed.createEntity();
        ed.setComponents(id, new AssemblyBlueprintInfo(data.name, avatar),
                         ObjectName.create(data.objectName, ed), ShapeInfo.create(sub + ".asm", 0.25, ed));
    }

    @Override
    public synchronized void saveClothingData( ClothingData data ) {
        String cells = UUID.randomUUID().toString();
        server.store(cells + ".ca", data.array);
        EntityId id = data.id != null ? data.id : ed.createEntity();
        ed.setComponents(id, new ClothingInfo(data.name, avatar),
                         ObjectName.create(data.objectName, ed), ShapeInfo.create(cells + ".fab", 1, ed));
    }

    /**
     *  The password hash of an account made on this server (kept with the user's entity).
     */
    public static class ServerAccount implements EntityComponent, Serializable {
        private static final long serialVersionUID = 1L;
        private String passwordHash;

        public ServerAccount( String passwordHash ) {
            this.passwordHash = passwordHash;
        }

        public String getPasswordHash() {
            return passwordHash;
        }
    }
}
