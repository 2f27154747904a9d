/*
 * Turns primary and alternate press/release input, view changes and scroll deltas into named
 * actions that the game session runs against the target entity. Each press picks the world along
 * the avatar's view ray, looking first for a block within range and then for an object no farther
 * than that block. An alternate press on an object captures its offsets in camera space. The next
 * view change then sends dragStart, later ones send drag, and the release sends dragEnd, or
 * contextAction if no view change came. A nested tracker waits out a countdown after each action,
 * then picks at short range and asks the session to show the default action for a newly hovered
 * object or block.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.net.GameSession;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandManipulator implements ManipulatorType {
    static Logger log = LoggerFactory.getLogger(HandManipulator.class);

    private GameSession session;

    /**
     * Entity passed as the first argument of every action this class sends through the session.
     */
    private EntityId target;

    private AvatarState avatar;
    private ModelViewState models;

    /**
     * Object under an alternate press. It stays set from the press until release, or until
     * captureClick finds no model position, and while set viewChanged drags instead of checking
     * tool tips.
     */
    private ObjectHit selected;
    /**
     * Set once dragStart has been sent, so the release sends dragEnd instead of contextAction and
     * scroll deltas rotate the held object.
     */
    private boolean dragging;
    /**
     * Block found by the last alternate press, kept so the release can send altClickBlock; cleared
     * on every release.
     */
    private BlockHit lastHit;
    /**
     * Result of the last primary press, or null when it hit nothing, so a release only sends a
     * click for something that was pressed.
     */
    private WorldHit lastMainHit;

    private Consumer<String> defaultAction;

    /**
     * Seconds the tool tip tracker waits after each clear before it picks again.
     */
    private float toolTipTimeout = 1;
    /**
     * Pick range for hover tool tips, in the same units as pickWorld's distance; shorter than the
     * 10 used for presses.
     */
    private int toolTipDistance = 3;
    private ToolTipTracker toolTipTracker = new ToolTipTracker();

    /**
     * Click point, object position and object rotation relative to the eye, stored in the camera's
     * frame by captureClick; getDragArgs turns them back into world values.
     */
    private Vec3d clickPos = new Vec3d();
    private Vec3d objectPos = new Vec3d();
    private Quatd objectFacing = new Quatd();

    public HandManipulator( GameSession session, AvatarState avatar, ModelViewState models, Consumer<String> defaultAction ) {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
        this.defaultAction = defaultAction;
    }

    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
    }

    public EntityId getTarget() {
        return target;
    }

    protected GameSession getSession() {
        return session;
    }

    @Override
    public void update( float tpf ) {

        // Counts down the tool tip delay; the tick that takes it below zero runs one check.
        toolTipTracker.update(tpf);
    }

    /**
     * Stores the click point and the object's position and rotation in camera-local space, so a
     * later drag can rebuild them from any new eye position and facing. Drops the selection when
     * the model has no position, so no drag starts from offsets of an earlier click.
     */
    protected void captureClick() {

        Vec3d pos = models.getModelPosition(selected.entityId);
        log.info("Clicked model position:" + pos);
        if( pos == null ) {
            log.warn("Unabled to determine position of clicked model:" + selected);
            selected = null;
            return; // can't drag/rotate it
        }

        // When the object is clicked, we want to keep its relative position to
        // the initial click point.
        Quatd orient = models.getModelRotation(selected.entityId);
        Vec3d avatarPos = avatar.getEyePosition();
        // Offsets from the eye in world space, e.g. eye (0,1,0) and click point (2,1,0) give
        // (2,0,0).
        clickPos.set(selected.location).subtractLocal(avatarPos);
        objectPos.set(pos).subtractLocal(avatarPos);
        log.info("Raw relative click pos:" + clickPos + "  objectPos:" + objectPos);
        Quatd facing = avatar.getCameraFacing();
        log.info("dir:" + facing.mult(new Vec3d(0, 0, 1)));
        // Rotating by the inverse facing makes the offsets camera-local, so when getDragArgs
        // applies a later facing the point turns with the view.
        Quatd inverse = facing.inverse();
        inverse.mult(clickPos, clickPos);
        inverse.mult(objectPos, objectPos);
        // Object rotation relative to the camera, so facing times objectFacing gives back the
        // original orientation while the view has not turned.
        objectFacing = inverse.mult(orient);
        log.info("Click pos:" + clickPos + "  objectPos:" + objectPos);
    }

    /**
     * Builds the dragStart/drag arguments: entity id, world object position, world rotation and
     * world grab point. Each is the stored camera-local value rotated by the current facing and
     * offset by the eye position, so the object keeps its place in the view as the avatar moves or
     * turns.
     */
    protected Object[] getDragArgs( Vec3d pos, Quatd facing ) {
        Vec3d v1 = facing.mult(objectPos).addLocal(pos);
        Vec3d v2 = facing.mult(clickPos).addLocal(pos);
        Quatd q = facing.mult(objectFacing);
        return new Object[]{selected.entityId, v1, q, v2};
    }

    protected void startDragging( Vec3d pos, Quatd facing ) {
        // Set before the action runs so the next viewChanged sends drag.
        dragging = true;
        session.runAction(target, "dragStart", getDragArgs(pos, facing));
    }

    protected void drag( Vec3d pos, Quatd facing ) {
        session.runAction(target, "drag", getDragArgs(pos, facing));
    }

    /**
     * Sends dragEnd for the held entity and clears both flags, so later view changes go back to
     * tool tip checks.
     */
    protected void stopDragging() {
        session.runAction(target, "dragEnd", new Object[]{selected.entityId});
        dragging = false;
        selected = null;
    }

    /**
     * Only selects and captures; nothing is sent until a view change starts the drag or the
     * release sends contextAction.
     */
    protected void altPressObject( ObjectHit object ) {
        selected = object;
        captureClick();
    }

    protected void altClickObject( ObjectHit object ) {
        session.runAction(target, "contextAction", new Object[]{object});
    }

    protected void altPressBlock( BlockHit hit ) {
        session.runAction(target, "altPressBlock", new Object[]{hit});
    }

    protected void altClickBlock( BlockHit hit ) {
        session.runAction(target, "altClickBlock", new Object[]{hit});
    }

    protected void mainPressObject( ObjectHit object ) {
        session.runAction(target, "mainPressObject", new Object[]{object});
    }

    protected void mainClickObject( ObjectHit object ) {
        session.runAction(target, "mainClickObject", new Object[]{object});
    }

    protected void mainPressBlock( BlockHit hit ) {
        session.runAction(target, "mainPressBlock", new Object[]{hit});
    }

    protected void mainClickBlock( BlockHit hit ) {
        session.runAction(target, "mainClickBlock", new Object[]{hit});
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {

        // A held object follows every view change, and the first change turns the press into a
        // drag.
        if( selected != null ) {

            if( dragging ) {
                drag(pos, facing);
            } else {
                startDragging(pos, facing);
            }
            // Clearing the tool tip tracker here means we don't get "hung"
            // showing the assmblies name when we happen to click on a item.
            toolTipTracker.clear();
        } else {
            // We need to check for hand changes if the thread isn't
            // doing anything.
            toolTipTracker.check();
        }
    }

    @Override
    public void activate( boolean pressed ) {

        // The start/stop click action actually starts and stops
        // our tracker because we've started doing something.
        toolTipTracker.clear();

        if( pressed ) {
            // An object hit wins over a block hit; pickWorld already limits the object search to
            // the block's distance.
            lastMainHit = pickWorld(10);
            if( lastMainHit.object != null ) {
                log.info("object hit:" + lastMainHit.object);
                mainPressObject(lastMainHit.object);
            } else if( lastMainHit.blockHit != null ) {
                log.info("block hit:" + lastMainHit.blockHit);
                mainPressBlock(lastMainHit.blockHit);
            } else {
                // Nothing hit, so the pick is dropped and the release sends nothing.
                lastMainHit = null;
            }
        } else {
            if( lastMainHit != null ) {
                if( lastMainHit.object != null ) {
                    mainClickObject(lastMainHit.object);
                } else if( lastMainHit.blockHit != null ) {
                    mainClickBlock(lastMainHit.blockHit);
                }

            }
            lastMainHit = null;
        }
    }

    @Override
    public void altActivate( boolean pressed ) {

        // The start/stop click action actually starts and stops
        // our tracker because we've started doing something.
        toolTipTracker.clear();

        if( pressed ) {

            // Find out what we are supposed to be interacting with
            WorldHit hit = pickWorld(10);
            // Kept even when an object is hit; the release only uses it when no object is
            // selected.
            lastHit = hit.blockHit;

            if( hit.object != null ) {
                altPressObject(hit.object);
            } else if( lastHit != null ) {
                altPressBlock(lastHit);
            }

        } else {
            // selected is already null here if captureClick could not find the model's position,
            // and then the block branch applies.
            if( selected != null ) {
                if( dragging ) {
                    log.info("Stop dragging");
                    stopDragging();
                } else {
                    altClickObject(selected);
                }
            } else if( lastHit != null && !dragging ) {
                altClickBlock(lastHit);
            }
            // Both are cleared on every release, whatever was sent.
            selected = null;
            lastHit = null;
        }
    }

    @Override
    public void change( int delta ) {
        // While dragging, the scroll delta turns the held object about its local Y axis, converted
        // from degrees to radians, instead of being sent as a rotate action.
        if( dragging && selected != null ) {
            // Rotate
            Vec3d avatarPos = avatar.getEyePosition();
            // Current eye and facing are read directly, since a scroll brings no view change with
            // it.
            Quatd facing = avatar.getCameraFacing();
            // delta is in degrees
            objectFacing = objectFacing.mult(new Quatd().fromAngles(0, (delta * 0.017453292519943295), 0));

            // Just recalc the drag as the new object position is the factor
            session.runAction(target, "drag", getDragArgs(avatarPos, facing));

        } else {
            // Outside a drag, the raw delta goes to the session unchanged.
            session.runAction(target, "rotate", new Object[]{delta});
        }
    }

    /**
     * Picks the first block along the view ray within distance, then searches objects only up to
     * that block's rounded-up distance, so an object behind the block is not returned. Example:
     * distance 10 with a block 3.2 away gives blockDistance 4 and an object limit of 4. The result
     * may hold both a block and an object.
     */
    protected WorldHit pickWorld( int distance ) {
        Rayd view = avatar.getViewRay();

        // Check for real object hits (like beds)
        WorldHit result = new WorldHit();
        // All hit distances are relative to the origin of the view ray.
        Vec3d place = null;
        Vec3d normal = null;
        Iterator<BlockIterator.Intersection> it = avatar.pick(view, distance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            if( log.isDebugEnabled() ) {
                log.debug("hit:" + hit);
            }
            // Rounded up, so the object search limit below is never shorter than the true distance
            // to the block.
            double blockDistance = Math.ceil(view.getOrigin().distance(hit.getPoint()));
            if( log.isDebugEnabled() ) {
                log.debug("blockDistance:" + blockDistance + "  hit:" + hit.getType() + "  normal:" + hit.getNormal());
            }
            if( blockDistance <= distance ) {
                result.blockHit = new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(),
                        hit.getNormal());
                place = hit.getPoint();
                normal = hit.getNormal();
                if( log.isDebugEnabled() ) {
                    log.debug("origin:" + view.getOrigin());
                    log.debug("hit:" + place);
                    log.debug("distance:" + view.getOrigin().distance(place));
                }
                // Kept at 1 or more, so a block touching the eye still leaves a one-unit object
                // search.
                distance = Math.max(1, (int)blockDistance);
            }
        }

        if( log.isDebugEnabled() ) {
            log.debug("Need to check for object hits from:" + view + "  limit:" + distance);
        }
        // The avatar's own id goes to the pick, along with the ray and the possibly shortened
        // limit.
        PickedObject picked = models.pickObject(avatar.getAvatarId(), view.getOrigin(), view.getDirection(), distance);
        if( log.isDebugEnabled() ) {
            log.debug("Found:" + picked);
        }
        if( picked != null ) {
            result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
        } else {
            result.object = null;
        }
        return result;
    }

    /**
     * Either field may be null; activate and the tool tip tracker test the object first.
     */
    private class WorldHit {
        BlockHit blockHit;
        ObjectHit object;
    }

    /**
     * Hover tracking. After each clear it waits toolTipTimeout seconds, then each check picks at
     * toolTipDistance and sends a show action only when the hovered entity or block differs from
     * the last one.
     */
    private class ToolTipTracker {

        float timeToCheck;
        /**
         * Entity id or block of the current hover target; null when nothing is shown.
         */
        Object lastTarget;

        /**
         * Sends null to defaultAction only if something was shown, and always restarts the delay.
         */
        public void clear() {
            if( lastTarget != null ) {
                // Inform it that it is not current
                lastTarget = null;
                defaultAction.accept(null);
            }
            timeToCheck = toolTipTimeout;
        }

        public void check() {
            // Still waiting after a clear, so no pick is made.
            if( timeToCheck > 0 ) {
                return;
            }

            WorldHit newHit = pickWorld(toolTipDistance);
            if( newHit.object == null && newHit.blockHit == null ) {
                clear();
                return;
            }

            Object newTarget = null;
            if( newHit.object != null ) {
                newTarget = newHit.object.entityId;
            } else if( newHit.blockHit != null ) {
                newTarget = newHit.blockHit.block;
            }

            // Same target as before, so repeated view changes do not resend the show action.
            if( Objects.equals(lastTarget, newTarget) ) {
                return;
            }

            lastTarget = newTarget;
            if( newHit.object != null ) {
                session.runAction(target, "showDefaultObjectAction", new Object[]{newHit.object});
            } else if( newHit.blockHit != null ) {
                session.runAction(target, "showDefaultBlockAction", new Object[]{newHit.blockHit});
            }
        }

        public void update( float tpf ) {
            if( timeToCheck > 0 ) {
                timeToCheck -= tpf;
                if( timeToCheck < 0 ) {
                    check();
                }
            }
        }
    }
}
