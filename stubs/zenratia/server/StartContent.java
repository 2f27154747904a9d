// Stand-in for the game's server (zenratia.server): the things a new character starts with.
package zenratia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import zenratia.GameConstants;
import zenratia.es.*;

/**
 *  Gives a character the starting content listed in the resource
 *  /server/start-content.txt: containers with items and tools, objects near the
 *  spawn, claims, map markers and looping sounds.
 */
public class StartContent {

    public static final String RESOURCE = "/server/start-content.txt";

    /** Metres per cell of the container and item models, so they are drawn at their listed size. */
    public static final double CELL_SIZE = 0.1;

    public static void give( GameServer server, EntityId character, Vec3d position ) {
        EntityData ed = server.getEntityData();
        try( InputStream in = StartContent.class.getResourceAsStream(RESOURCE) ) {
            if( in == null ) {
                GameServer.log.warn("No starting content:" + RESOURCE);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            EntityId container = character;
            for( String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if( line.isEmpty() || line.startsWith("#") ) {
                    continue;
                }
                String[] f = line.split("\\s*\\|\\s*");
                EntityId id = ed.createEntity();
                // Names and container volumes go first: the client reads them once, when the rest shows the entity
                switch( f[0] ) {
                    case "container":
                        Vec3d size = vec(f[3]);
                        ed.setComponents(id, ObjectName.create(f[1], ed), new ContainerVolume(size),
                                         new ContainedIn(character, 0, 0), new ObjectVolume(size),
                                         ShapeInfo.create(f[2], CELL_SIZE, ed));
                        container = id;
                        break;
                    case "item":
                    case "hold":
                        String[] xy = f[3].split("\\s+");
                        ed.setComponents(id, ObjectName.create(f[1], ed),
                                         new ContainedIn(container, Integer.parseInt(xy[0]), Integer.parseInt(xy[1])),
                                         new ObjectVolume(vec(f[4])), ShapeInfo.create(f[2], CELL_SIZE, ed));
                        if( f.length > 5 ) {
                            // A tool: its type is the manipulator type the client uses while it is held
                            ed.setComponent(id, ObjectTypeInfo.create(f[5], ed));
                        }
                        if( "hold".equals(f[0]) ) {
                            ed.setComponent(character, Holding.create(id, f[5], ed));
                        }
                        break;
                    case "object":
                        String[] xz = f[4].split("\\s+");
                        Vec3d at = position.add(Double.parseDouble(xz[0]), 0, Double.parseDouble(xz[1]));
                        at.y = server.groundHeight(at.x, at.z);
                        ed.setComponents(id, ObjectName.create(f[1], ed), new SpawnPosition(GameConstants.PHYSICS_GRID, at, new Quatd()),
                                         ShapeInfo.create(f[2], Double.parseDouble(f[3]), ed));
                        break;
                    case "claim":
                        ed.setComponents(id, new OwnedBy(character), ClaimType.create(f[2], Integer.parseInt(f[3]), ed),
                                         new Name(f[1]));
                        break;
                    case "marker":
                        ed.setComponents(id, MapMarker.create(TileId.fromWorld(position).getId(), character, f[2],
                                                              Double.parseDouble(f[3]), ed),
                                         new Name(f[1]),
                                         new SpawnPosition(GameConstants.PHYSICS_GRID, position.clone(), new Quatd()));
                        break;
                    case "sound":
                        ed.setComponents(id, SoundInfo.create(f[1], Double.parseDouble(f[2]), true, System.nanoTime(), ed),
                                         new SpawnPosition(GameConstants.PHYSICS_GRID, position.add(vec(f[3])), new Quatd()));
                        break;
                    default:
                        GameServer.log.warn("Unknown starting content:" + line);
                        ed.removeEntity(id);
                }
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + RESOURCE, e);
        }
    }

    private static Vec3d vec( String s ) {
        String[] v = s.trim().split("\\s+");
        return new Vec3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
    }
}
