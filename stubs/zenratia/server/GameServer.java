// Stand-in for the game's server (zenratia.server, not part of the client's sources): a plain host that lets the client's code run.
package zenratia.server;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.MemoryWorld;
import com.simsilica.mworld.server.WorldHostedService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.event.EventBus;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenratia.assembly.Subassembly;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.net.NetSerializers;
import zenratia.net.TimeSession;
import zenratia.world.WorldFractal;
import zenratia.world.WorldManager;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

/**
 *  A STAND-IN for the game server: a plain host, run in the client's process,
 *  that serves just what the client's code calls.  It listens with jME
 *  networking on the port and shares, per connection, a PlayerSession (account,
 *  characters, data, game) over RMI, plus the entity data, the world (leaves
 *  made from the WorldFractal), chat and the time.  Avatars move 20 times a
 *  second from their movement input and their positions go to every client.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    public static final double TICK_SECONDS = 0.05;

    private final WorldManager worldManager;
    private final Supplier<String> tokenSupplier;
    private final Server server;
    private final GameSystemManager systems = new GameSystemManager();
    private final WorldTime worldTime = new WorldTime();
    private final MemoryWorld world;
    private final ChatHostedService chat = new ChatHostedService();
    private final EntityId worldEntity;
    private final Map<HostedConnection, PlayerSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();
    private final File dataDir;
    private ScheduledExecutorService ticker;
    private long startTime;

    public GameServer( WorldManager worldManager, Supplier<String> tokenSupplier, InetAddress address,
                       int port, String description, Map<String, Object> settings ) throws IOException {
        this.worldManager = worldManager;
        this.tokenSupplier = tokenSupplier;
        this.dataDir = new File(worldManager.getInfo().getDirectory(), "server-data");

        WorldFractal fractal = worldManager.getFractal();
        int maxHeight = (WorldFractal.MAX_HEIGHT / WorldGrids.LEAF_SIZE + 1) * WorldGrids.LEAF_SIZE;
        this.world = new MemoryWorld(id -> generate(fractal, id, false), id -> generate(fractal, id, true),
                                     fractal::getHeight, fractal.getSeaLevel(), maxHeight);

        EntityData ed = worldManager.getEntityData();
        EntityId found = ed.findEntity(null, WorldSeed.class);
        if( found == null ) {
            found = ed.createEntity();
            ed.setComponents(found, new Name(worldManager.getInfo().getName()), new WorldAge(0),
                             new WorldSeed(worldManager.getInfo().getSeed()));
        }
        this.worldEntity = found;
        WorldAge age = ed.getComponent(worldEntity, WorldAge.class);
        worldTime.setBaseOffset(age == null ? 0 : age.getAge());
        systems.register(WorldTime.class, worldTime);

        // A server started earlier in this process left the registry locked
        Serializer.setReadOnly(false);
        NetSerializers.register();
        this.server = Network.createServer(NetSerializers.GAME_NAME, NetSerializers.PROTOCOL_VERSION, port, port);
        server.getServices().addServices(new RpcHostedService(), new RmiHostedService(), new EntityDataHostedService(ed),
                                         new WorldHostedService(world), chat);
        server.getServices().getService(RmiHostedService.class).shareGlobal(
                (TimeSession)System::nanoTime, TimeSession.class);
        server.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionAdded( Server s, HostedConnection conn ) {
                PlayerSession session = new PlayerSession(GameServer.this, conn);
                sessions.put(conn, session);
                session.share(s.getServices().getService(RmiHostedService.class).getRmiRegistry(conn));
            }

            @Override
            public void connectionRemoved( Server s, HostedConnection conn ) {
                PlayerSession session = sessions.remove(conn);
                if( session != null ) {
                    session.leave();
                }
            }
        });
        log.info("Game server for:" + worldManager.getInfo().getName() + " on port:" + port + " (" + description + ")");
    }

    /**
     *  Block types (or water) of a leaf from the fractal; null when the leaf is empty.
     */
    protected static CellArray generate( WorldFractal fractal, LeafId id, boolean fluid ) {
        int size = WorldGrids.LEAF_SIZE;
        Vec3i origin = id.getWorld(null);
        CellArray cells = new CellArray(size);
        boolean any = false;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                int top = (int)Math.floor(fractal.getHeight(origin.x + x + 0.5, origin.z + z + 0.5));
                if( !fluid && top < origin.y ) {
                    continue;
                }
                for( int y = 0; y < size; y++ ) {
                    int wy = origin.y + y;
                    int value;
                    if( fluid ) {
                        // 15 is a full cell of water
                        value = wy > top && wy < fractal.getSeaLevel() ? 15 : 0;
                    } else {
                        value = wy > top ? 0 : wy < top - 4 ? WorldFractal.ROCK
                                : fractal.getBlockType(origin.x + x, wy, origin.z + z);
                    }
                    if( value != 0 ) {
                        cells.setCell(x, y, z, value);
                        any = true;
                    }
                }
            }
        }
        return any ? cells : null;
    }

    /**
     *  Starts listening and moving avatars; blocks only while the server starts.
     */
    public void start() {
        systems.initialize();
        systems.start();
        try {
            server.start();
        } catch( RuntimeException e ) {
            // Tell the client side (NetworkState shows it), e.g. when the port is taken
            log.error("Error starting server", e);
            EventBus.publish(SimEvent.simFailed, new SimEvent(systems, e));
            throw e;
        }
        startTime = System.nanoTime();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Game Server Tick");
            t.setDaemon(true);
            return t;
        });
        long period = (long)(TICK_SECONDS * 1e9);
        ticker.scheduleAtFixedRate(this::tick, period, period, TimeUnit.NANOSECONDS);
        log.info("Game server started");
    }

    protected void tick() {
        try {
            long now = System.nanoTime();
            worldTime.setRealTimeNanos(now);
            for( PlayerSession s : sessions.values() ) {
                s.move(now, TICK_SECONDS);
            }
        } catch( RuntimeException e ) {
            log.error("Error in server tick", e);
        }
    }

    /**
     *  Disconnects every client with the message and stops the server.
     */
    public void close( String message ) {
        log.info("Closing game server:" + message);
        if( ticker != null ) {
            ticker.shutdownNow();
        }
        for( HostedConnection conn : server.getConnections() ) {
            conn.close(message);
        }
        // Each connection sends the message and closes on the kernel's thread: stopping the
        // kernel before that leaves the clients connected to nothing.
        for( int i = 0; i < 40 && server.isRunning() && !server.getConnections().isEmpty(); i++ ) {
            try {
                Thread.sleep(50);
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        for( PlayerSession s : sessions.values() ) {
            s.leave();
        }
        if( server.isRunning() ) {
            server.close();
        }
        // The world is older by the time it ran
        if( startTime != 0 ) {
            getEntityData().setComponent(worldEntity, new WorldAge(worldTime.getBaseOffset() + System.nanoTime() - startTime));
            startTime = 0;
        }
        if( systems.isStarted() ) {
            systems.stop();
        }
        systems.terminate();
    }

    public Server getServer() {
        return server;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public EntityData getEntityData() {
        return worldManager.getEntityData();
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public MemoryWorld getWorld() {
        return world;
    }

    public ChatHostedService getChat() {
        return chat;
    }

    public Supplier<String> getTokenSupplier() {
        return tokenSupplier;
    }

    public Iterable<PlayerSession> getSessions() {
        return sessions.values();
    }

    /**
     *  Where new avatars start: the world's spawn point, else on the ground at 0, 0.
     */
    public Vec3d getSpawnPoint() {
        Vec3d spawn = worldManager.getInfo().getSpawnPoint();
        if( spawn == null ) {
            spawn = new Vec3d(0, 0, 0);
        }
        return new Vec3d(spawn.x, groundHeight(spawn.x, spawn.z), spawn.z);
    }

    /**
     *  The height of the top of the ground (or the water) at x, z.
     */
    public double groundHeight( double x, double z ) {
        double ground = Math.floor(worldManager.getFractal().getHeight(x, z)) + 1;
        return Math.max(ground, worldManager.getFractal().getSeaLevel());
    }

    /**
     *  A text resource such as "docs/lobby.txt" or "races/races.txt", or null.
     */
    public String getText( String id ) {
        try( InputStream in = GameServer.class.getResourceAsStream("/" + id) ) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            log.warn("Error reading text:" + id, e);
            return null;
        }
    }

    /**
     *  Stores a cell array or an assembly design under its file name (id + ".ca" or ".asm"),
     *  in memory and in the world's server-data folder.
     */
    public void store( String fileName, Object value ) {
        try {
            byte[] bytes = value instanceof Subassembly ? SubassemblyProtocol.toBytes((Subassembly)value)
                                                         : NetSerializers.toBytes(value);
            data.put(fileName, bytes);
            dataDir.mkdirs();
            Files.write(new File(dataDir, fileName).toPath(), bytes);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error storing:" + fileName, e);
        }
    }

    /**
     *  The cell array or assembly design stored under the file name, or null.
     */
    public Object load( String fileName ) {
        byte[] bytes = data.get(fileName);
        File file = new File(dataDir, fileName);
        try {
            if( bytes == null && file.exists() ) {
                bytes = Files.readAllBytes(file.toPath());
            }
            if( bytes == null ) {
                return null;
            }
            return fileName.endsWith(".asm") ? SubassemblyProtocol.fromBytes(bytes) : NetSerializers.fromBytes(bytes);
        } catch( IOException e ) {
            log.warn("Error loading:" + fileName, e);
            return null;
        }
    }
}
