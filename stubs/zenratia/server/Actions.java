// Stand-in for the game's server (zenratia.server): the named actions in their plainest form.
package zenratia.server;

import java.util.ArrayList;
import java.util.List;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.*;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;

import zenratia.GameConstants;
import zenratia.es.*;
import zenratia.net.GameSessionListener;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;
import zenratia.world.WorldFractal;

/**
 *  What each action a client runs does on this STAND-IN server: moving items,
 *  holding tools, wearing clothes, colours, claims, deleting designs, quests as
 *  prompts, placing or digging blocks and placing objects of saved designs.
 */
public class Actions {

    public static final int CLAIM_RADIUS = 8;

    /** The block type each digger tool places, as last chosen with "selectType". */
    private static final java.util.Map<EntityId, Integer> selectedTypes = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     *  Runs the action; false when it is not known.
     */
    public static boolean run( PlayerSession session, GameServer server, EntityId target, String action, Object[] args ) {
        EntityData ed = server.getEntityData();
        EntityId avatar = session.getAvatarId();
        GameSessionListener out = session.getListener();
        switch( action ) {
            case "drop":
                ed.setComponent((EntityId)args[0], new ContainedIn(target, (Integer)args[1], (Integer)args[2]));
                return true;
            case "itemActions": {
                EntityId item = (EntityId)args[0];
                List<Option<EntityId>> options = new ArrayList<>();
                options.add(new Option<>(item, "Look", "look"));
                Holding held = ed.getComponent(avatar, Holding.class);
                if( held != null && item.equals(held.getTarget()) ) {
                    options.add(new Option<>(item, "Put Away", "putAway"));
                } else if( ed.getComponent(item, ObjectTypeInfo.class) != null ) {
                    options.add(new Option<>(item, "Hold", "hold"));
                }
                if( isTool(ed, item, "Creator") ) {
                    // The Object Tool places the saved design chosen here, shown as its focus
                    for( EntityId design : ed.findEntities(BlueprintInfo.parentFilter(avatar), BlueprintInfo.class) ) {
                        options.add(new Option<>(item, "Use " + nameOf(ed, design), "useDesign", design));
                    }
                }
                out.showOptions(item, options);
                return true;
            }
            case "hold":
                ed.setComponent(avatar, new Holding(target, ed.getComponent(target, ObjectTypeInfo.class).getTypeId()));
                return true;
            case "putAway":
                ed.removeComponent(avatar, Holding.class);
                return true;
            case "useDesign":
                ed.setComponent(target, ObjectFocus.entity((EntityId)args[0]));
                return true;
            case "look":
            case "contextAction":
            case "mainClickObject": {
                EntityId id = args.length > 0 && args[0] instanceof ObjectHit ? ((ObjectHit)args[0]).entityId : target;
                out.showPrompt(id, PromptType.Message, "You see: " + nameOf(ed, id));
                return true;
            }
            case "showDefaultObjectAction":
                out.showPrompt(target, PromptType.Flyover, "Look");
                return true;
            case "showDefaultBlockAction":
                out.showPrompt(target, PromptType.Flyover, "Dig");
                return true;
            case "getActiveQuests": {
                out.showPrompt(avatar, PromptType.Dialog, "Active Quests");
                List<Option<EntityId>> options = new ArrayList<>();
                options.add(new Option<>(avatar, "Getting Started", "questDetails", "start"));
                out.showOptions(avatar, options);
                return true;
            }
            case "questDetails": {
                out.showPrompt(avatar, PromptType.Dialog, "Quest: # Getting Started\n\nLook in your backpack, then place your homestead claim.");
                List<Option<EntityId>> options = new ArrayList<>();
                options.add(new Option<>(avatar, "Description", "questDescription", "start"));
                out.showOptions(avatar, options);
                return true;
            }
            case "questDescription":
                out.showPrompt(avatar, PromptType.Dialog, "Description: Every traveller starts with a backpack and a claim.");
                out.showOptions(avatar, new ArrayList<>());
                return true;
            case "prepareToPlace":
                placeClaim(session, ed, target);
                return true;
            case "retrieve":
                ed.removeComponent(target, ClaimArea.class);
                ed.removeComponent(target, SpawnPosition.class);
                for( EntityId marker : ed.findEntities(Filters.fieldEquals(ClaimMarker.class, "claim", target), ClaimMarker.class) ) {
                    ed.removeEntity(marker);
                }
                return true;
            case "Wear":
                ed.setComponent(target, new WornBy(avatar, 0));
                return true;
            case "Remove":
                ed.removeComponent(target, WornBy.class);
                return true;
            case "setSkinColor":
            case "setHairColor":
                if( target.equals(avatar) ) {
                    ed.setComponent(target, (EntityComponent)args[0]);
                }
                return true;
            case "deleteBlueprint": {
                EntityId design = (EntityId)args[0];
                BlueprintInfo bp = ed.getComponent(design, BlueprintInfo.class);
                AssemblyBlueprintInfo asm = ed.getComponent(design, AssemblyBlueprintInfo.class);
                if( (bp != null && target.equals(bp.getParent())) || (asm != null && target.equals(asm.getParent())) ) {
                    ed.removeEntity(design);
                }
                return true;
            }
            case "place": {
                BlockHit hit = (BlockHit)args[0];
                Vec3i loc = new Vec3i(hit.block.x + (int)Math.round(hit.normal.x), hit.block.y + (int)Math.round(hit.normal.y),
                                      hit.block.z + (int)Math.round(hit.normal.z));
                if( isTool(ed, target, "Creator") ) {
                    ObjectFocus focus = ed.getComponent(target, ObjectFocus.class);
                    if( focus == null ) {
                        out.showPrompt(target, PromptType.Message, "Choose a saved design in the tool's menu first.");
                    } else {
                        placeObject(ed, focus.getEntityId(), loc);
                    }
                    return true;
                }
                int type = args.length > 1 && args[1] instanceof Integer ? (Integer)args[1]
                                                                          : selectedTypes.getOrDefault(target, WorldFractal.ROCK);
                server.getWorld().setWorldCell(loc.x, loc.y, loc.z, type);
                return true;
            }
            case "selectType":
                selectedTypes.put(target, (Integer)args[0]);
                return true;
            case "dig":
            case "mainClickBlock": {
                BlockHit hit = (BlockHit)args[0];
                server.getWorld().setWorldCell(hit.block.x, hit.block.y, hit.block.z, 0);
                return true;
            }
            case "altClickBlock":
                out.showPrompt(target, PromptType.Message,
                               "You see: " + BlockTypeIndex.get(((BlockHit)args[0]).type).getName().getName());
                return true;
            case "dragStart":
            case "drag":
                // The dragged object goes where the hand holds it: entity, position, rotation.
                ed.setComponent((EntityId)args[0], new SpawnPosition(GameConstants.PHYSICS_GRID, (Vec3d)args[1], (Quatd)args[2]));
                return true;
            case "mainPressObject":
            case "mainPressBlock":
            case "altPressBlock":
            case "dragEnd":
            case "rotate":
                return true;
            default:
                return false;
        }
    }

    protected static String nameOf( EntityData ed, EntityId id ) {
        ObjectName on = ed.getComponent(id, ObjectName.class);
        if( on != null ) {
            return on.getName(ed);
        }
        Name name = ed.getComponent(id, Name.class);
        return name != null ? name.getName() : "something";
    }

    /**
     *  True when the item is a tool held with the given manipulator type.
     */
    protected static boolean isTool( EntityData ed, EntityId item, String manipulatorType ) {
        ObjectTypeInfo type = ed.getComponent(item, ObjectTypeInfo.class);
        return type != null && type.getTypeId() == ed.getStrings().getStringId(manipulatorType, false);
    }

    /**
     *  Places a new object of the design's shape and name in the cell.
     */
    protected static void placeObject( EntityData ed, EntityId design, Vec3i loc ) {
        EntityId id = ed.createEntity();
        // The name goes first: the client reads it once, when the position and shape show the object
        ed.setComponents(id, ed.getComponent(design, ObjectName.class),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, loc.toVec3d(), new Quatd()),
                         ed.getComponent(design, ShapeInfo.class));
    }

    /**
     *  Puts the claim down around the avatar with a marker at its center.
     */
    protected static void placeClaim( PlayerSession session, EntityData ed, EntityId claim ) {
        OwnedBy owner = ed.getComponent(claim, OwnedBy.class);
        Vec3d pos = session.getPosition();
        if( owner == null || !owner.getOwner().equals(session.getAvatarId()) || pos == null ) {
            throw new IllegalArgumentException("Not your claim");
        }
        Vec3i center = pos.floor();
        SpawnPosition spawn = new SpawnPosition(GameConstants.PHYSICS_GRID, pos.clone(), new Quatd());
        ed.setComponents(claim, new ClaimArea(new Vec3i(center.x - CLAIM_RADIUS, center.y - CLAIM_RADIUS, center.z - CLAIM_RADIUS),
                                              new Vec3i(center.x + CLAIM_RADIUS, center.y + CLAIM_RADIUS, center.z + CLAIM_RADIUS)),
                         spawn);
        EntityId marker = ed.createEntity();
        ClaimType type = ed.getComponent(claim, ClaimType.class);
        ed.setComponents(marker, new ClaimMarker(claim, type == null ? 0 : type.getTypeId()), spawn);
    }
}
