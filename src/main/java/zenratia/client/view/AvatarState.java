/*
 * Tracks the local player's avatar view on the client: feet, eye and camera positions and
 * orientations, each held in a VersionedHolder so other states can watch for changes. Each frame,
 * update sends the WalkHandler's movement input to the game session, turns the camera, and moves
 * it to where the avatar's BodyPosition frame says the avatar is at the current TimeState time. It
 * also animates the field of view while drag-locked, blends the camera only partly with mouse
 * drags, and feeds the LocalEnvironment to drive sun and underwater effects. In single player,
 * shell commands record camera motion into a PathBuffer and replay it, and playback takes over the
 * camera.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.AbstractMovementTarget;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.GridCell;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.GameSystemsState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.MainGameFunctions;
import zenratia.client.PostProcessingState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.es.MovementInput;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.sim.PathBuffer;
import zenratia.world.LocalEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the current settings for the player-controled avatar camera.
 *  It doesn't actually do any rendering.  Instead, it manages current
 *  position and orientation and derives other information from those.
 */
public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    public static final FunctionId F_SUPER_RUN = new FunctionId("Movement", "Super Run");
    public static final FunctionId F_JUMP = new FunctionId("Movement", "Jump");

    /**
     *  Epsilons for detecting position and rotation changes.
     */
    public static final double DISTANCE_EPSILON = 0.0001;
    public static final double ROTATION_EPSILON = 0.0001;
    /**
     * Square of DISTANCE_EPSILON, so distanceSq can be compared without a square root.
     */
    public static final double DISTANCE_EPSILON_SQ = 1e-08;

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;

    /**
     * Registered with GameSessionState in initialize and removed again in cleanup.
     */
    private SessionObserver sessionObserver = new SessionObserver();

    private EnvironmentState environment;
    private World world;

    /**
     *  Used for client-side collision work like ray casting.
     */
    private MBlockCollisionSystem collisionSystem;

    /**
     * viewPosition and viewOrientation are published on the session blackboard, so other states
     * read them through these holders.
     */
    private VersionedHolder<Vec3d> viewPosition = new VersionedHolder(new Vec3d());
    private VersionedHolder<Quatd> viewOrientation = new VersionedHolder(new Quatd());
    private Camera camera;
    private WalkHandler movementHandler = new WalkHandler();

    private VersionedHolder<Vec3d> eyePosition = new VersionedHolder(new Vec3d());
    private VersionedHolder<Vec3d> cameraPosition = new VersionedHolder(new Vec3d());
    private VersionedHolder<Quatd> cameraOrientation = new VersionedHolder(new Quatd());
    /**
     * savedYaw and savedPitch hold the mouselook angles from when drag lock started; draggedYaw
     * and draggedPitch hold where the partially following camera ended up.
     */
    private boolean dragLocked = false;
    private double savedYaw;
    private double savedPitch;
    private double draggedYaw;
    private double draggedPitch;
    private Quatd lockOrientation = new Quatd();
    private float originalFov = 60f;
    private float targetFov = 60f;
    private float fovDelta = 0f;
    private float fovSpeed = 5f;
    private WatchedEntity self;
    private TimeState time;
    private LocalEnvironment localEnv;

    private PathBuffer pathBuffer;
    private TapeTask tape;
    private boolean playback = false;
    private boolean thirdPerson = false;
    private VersionedReference<Boolean> invertYRef;

    /**
     * Gates the drag effects: above 0 the drag widens the FOV, above 1 the first-person camera
     * partly follows the drag.
     */
    private int phase = 2;

    private double underwaterLevel = 0;

    public AvatarState() {
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public void setPrimaryDrag( boolean primaryDrag ) {
        this.movementHandler.setPrimaryDrag(primaryDrag);
        setDragLocked(primaryDrag);
    }

    /**
     * Saves yaw and pitch before pitch is zeroed; if the order were reversed, the saved pitch
     * would be lost. When the lock is released, third person goes back to the saved angles, while
     * first person continues from the dragged angles so the view does not jump. Either way,
     * resetFov picks a new FOV target.
     */
    protected void setDragLocked( boolean dragLocked ) {
        if( this.dragLocked == dragLocked )
            return;
        this.dragLocked = dragLocked;

        // Turn off mouselook
        MovementState moveState = getState(MovementState.class, true);
        if( dragLocked ) {
            this.savedYaw = moveState.getYaw();
            this.savedPitch = moveState.getPitch();
            moveState.setPitch(0);
            
            originalFov = getState(CameraState.class).getFieldOfView();

            // The locked orientation is kept but not otherwise used;
            // the rotation is simply ignored while locked.
            this.lockOrientation.set(movementHandler.rotation);
        } else {        
            // Restore mouselook 
            if( thirdPerson ) {
                moveState.setYaw(savedYaw);
                moveState.setPitch(savedPitch);
            } else {
                moveState.setYaw(draggedYaw);
                moveState.setPitch(draggedPitch);
            }
        }
        resetFov();
    }

    /**
     * Sets targetFov and the signed fovDelta that update animates. For example, with originalFov
     * 60, a first-person drag lock aims at 75; when the current FOV is 60, fovDelta is 15. When
     * phase is 0, the target is set with a zero delta, so nothing animates.
     */
    protected void resetFov() {
        if( dragLocked && !thirdPerson ) {
            if( !thirdPerson ) {
                if( phase > 0 ) {
                    targetFov = originalFov + 15;
                    fovDelta = targetFov - getState(CameraState.class).getFieldOfView();
                } else {
                    targetFov = originalFov;
                    fovDelta = 0;
                }
            }
        } else {
            if( phase > 0 ) {
                targetFov = originalFov;
                fovDelta = targetFov - getState(CameraState.class).getFieldOfView();
            } else {
                targetFov = originalFov;
                fovDelta = 0;
            }
        }
    }

    public boolean isDragLocked() {
        return dragLocked;
    }

    /**
     * While not drag-locked the FOV target does not depend on thirdPerson, so it is only
     * recomputed when locked.
     */
    public void toggleThirdPerson() {
        this.thirdPerson = !this.thirdPerson;
        if( dragLocked ) {
            // Re-calculate the FOV, etc..
            resetFov();
        }
    }

    /**
     *  Returns the world position of the player's feet.
     */
    public Vec3d getPosition() {
        return viewPosition.getObject();
    }

    /**
     *  Returns the world position of the player's eyes.
     */
    public Vec3d getEyePosition() {
        return eyePosition.getObject();
    }

    /**
     *  Returns the world position of the camera.  This might be
     *  different than the player's eye position (e.g. if rendering
     *  from a third person point of view).
     */
    public Vec3d getCameraPosition() {
        return cameraPosition.getObject();
    }

    public Quatd getViewFacing() {
        return viewOrientation.getObject();
    }

    public Quatd getCameraFacing() {
        return cameraOrientation.getObject();
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return viewPosition.createReference();
    }

    public VersionedReference<Quatd> createOrientationReference() {
        return viewOrientation.createReference();
    }

    public VersionedReference<Vec3d> createEyePositionReference() {
        return eyePosition.createReference();
    }

    public VersionedReference<Vec3d> createCameraPositionReference() {
        return cameraPosition.createReference();
    }

    public VersionedReference<Quatd> createCameraOrientationReference() {
        return cameraOrientation.createReference();
    }

    /**
     * The view direction is the handler's rotation applied to +Z, starting at the eye position
     * rather than the feet or the camera.
     */
    public Rayd getViewRay() {
        Vec3d dir = movementHandler.rotation.mult(Vec3d.UNIT_Z);
        dir.normalizeLocal();
        return new Rayd( eyePosition.getObject(), dir );
    }

    /**
     * Returns intersections along the ray up to distance; before a world is set it returns an
     * empty iterator rather than touching collisionSystem.
     */
    public Iterator<BlockIterator.Intersection>
                        pick( Rayd ray, int distance ) {
        if( world == null ) {

            // Might not be done loading
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }
        return collisionSystem.rayIterator(ray, distance);
    }

    public Iterator<BlockIterator.Intersection>
                        pick( int distance ) {
        if( world == null ) {
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }
        return pick(getViewRay(), distance);
    }

    public LocalEnvironment getLocalEnvironment() {
        return localEnv;
    }

    /**
     * Starts a fresh PathBuffer each time, so a new recording discards the previous one.
     */
    public void record() {
        log.info("record()");
        this.pathBuffer = new PathBuffer();
        this.tape = new RecordTask( pathBuffer );
    }

    /**
     * Does nothing until record has created a buffer at least once.
     */
    public void play() {
        log.info("play()");
        if( this.pathBuffer == null )
            return;
        this.tape = new PlayTask( pathBuffer );
    }

    /**
     * Also clears playback, which gives camera placement and input sending back to the live
     * avatar.
     */
    public void stop() {
        log.info("stop()");
        this.tape = null;
        this.playback = false;
    }

    @Override
    protected void initialize( Application app ) {
        this.environment = getState(EnvironmentState.class, true);
        // The reference is read in onEnable and checked for changes in update to keep
        // MovementState's pitch inversion in sync.
        this.invertYRef = getState(GameSettingsState.class, true).createInvertYRef();

        // Movement keys that aren't bound otherwise
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_RCONTROL);
        inputMapper.map(F_JUMP, KeyInput.KEY_SPACE);
        inputMapper.map(F_JUMP, Button.JOYSTICK_BUTTON2);

        // Publish the view position and orientation for other states to see
        BlackboardState blackboard = getState("session", BlackboardState.class, true);
        blackboard.set("position", viewPosition);
        blackboard.set("orientation", viewOrientation);

        this.camera = getState(CameraState.class, true).getCamera();

        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.time = getState(TimeState.class, true);

        // The session, world and avatar id must come before the collision system and the spawn
        // lookup, which depend on them.
        GameSessionState sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        this.session = sessionState.getGameSession();
        this.avatarId = session.getAvatar();
        this.world = sessionState.getWorld();
        // Client-side colliders for every registered block type let pick cast rays without the
        // server.
        Collider[] colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());
        this.collisionSystem = new MBlockCollisionSystem(world, colliders);

        log.info("Avatar:" + avatarId);

        // Move the view to where the avatar is.
        SpawnPosition pos = getState(GameSystemsState.class, true).get(SpawnPosition.class);
        if( pos == null ) {
            log.warn("Player spawn position is missing from game systems");
            pos = ed.getComponent(avatarId, SpawnPosition.class);
        }
        log.info("spawn:" + pos);

        // The view position is raised 0.8 above the spawn location.
        this.viewPosition.setObject( pos.getLocation().add(0, 0.8, 0) );

        this.viewOrientation.setObject(pos.getOrientation());
        // Eye and camera offsets are applied to the raw spawn location, not to the raised view
        // position.
        this.eyePosition.setObject( pos.getLocation().add(calculateEyeOffset()) );
        this.cameraPosition.setObject( pos.getLocation().add(calculateCameraOffset()) );

        this.localEnv = new LocalEnvironment(world);
        localEnv.setPosition(cameraPosition.getObject());
        localEnv.setLook(pos.getOrientation().mult(Vec3d.UNIT_Z));

        // Watch the avatar's body position
        this.self = this.ed.watchEntity(avatarId, BodyPosition.class);
        log.info("self:" + self);

        BodyPosition bPos = self.get(BodyPosition.class);
        log.info("self pos:" + bPos);
        if( bPos != null ) {
            // The watched entity may not have a BodyPosition yet; updateAvatarPosition then counts
            // and logs the missing frames.
            bPos.initialize(avatarId, 12);
        }

        // Add shell commands for record/playback in single player
        if( getState(HostedGameState.class) != null && getState(HostedGameState.class).isSinglePlayer() ) {
            CommandShell clientShell = getState(ShellState.class, true).getClientShell();
            clientShell.addCommand("record", new RecordCommand());
            clientShell.addCommand("stop", new StopCommand());
            clientShell.addCommand("play", new PlayCommand());
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Releases the environment and the entity watch opened in initialize; the session state
        // may already be gone, so it is looked up without requiring it.
        localEnv.release();
        self.release();
        GameSessionState sessionState = getState(GameSessionState.class, false);
        if( sessionState != null ) {
            sessionState.removeGameSessionListener(sessionObserver);
        }
    }

    @Override
    protected void onEnable() {
        // Binds the WalkHandler and input delegates; onDisable removes exactly the same set.
        getState(MovementState.class, true).setMovementTarget(movementHandler);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate(F_SUPER_RUN, movementHandler, "setSuperRun", true);
        inputMapper.addDelegate(F_JUMP, movementHandler, "setJump", true);
        inputMapper.addDelegate( MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson" );
 
        getState(MovementState.class, true).setInvertPitch(invertYRef.get());
    }

    @Override
    protected void onDisable() {
        getState(MovementState.class, true).setMovementTarget(null);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(F_SUPER_RUN, movementHandler, "setSuperRun");
        inputMapper.removeDelegate(F_JUMP, movementHandler, "setJump");
        inputMapper.removeDelegate( MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson" );
    }

    @Override
    public void update( float tpf ) {

        // Animate the FOV toward its target, used by drag locking
        if( fovDelta != 0 ) {
            float fov = getState(CameraState.class).getFieldOfView();
            fov += fovDelta * tpf * fovSpeed;
            if( fovDelta > 0 ) {
                if( fov > targetFov ) {
                    fov = targetFov;
                    fovDelta = 0;
                }    
            } else {
                if( fov < targetFov ) {
                    fov = targetFov;
                    fovDelta = 0;
                }    
            }
            getState(CameraState.class).setFieldOfView(fov);
        }

        if( invertYRef.update() ) {
            getState(MovementState.class, true).setInvertPitch(invertYRef.get());
        }

        // A tape returning false ends itself, and the field is cleared so it is not updated again.
        if( tape != null ) {
            // Tells itself to stop
            if( tape.update(time.getTime()) == false ) {
                tape = null;
            }
        }

        // During playback, no input is sent and the tape alone drives the camera rotation.
        if( !playback ) {
            // Forward our current state to the server
            movementHandler.send();

            if( !dragLocked ) {

                // Copy our rotation to the camera
                camera.setRotation(movementHandler.rotation.toQuaternion());
            } else if( thirdPerson ) {

                // Allow drag mouselook in third person
            } else {

                // Let the camera partially follow the drag: half the yaw
                // and a quarter of the pitch.
                if( phase > 1 ) {
                    MovementState moveState = getState(MovementState.class, true);
                    double yaw = moveState.getYaw();
                    double pitch = moveState.getPitch();

                    // Wraps the yaw difference into -π..π so crossing the ±π seam does not spin
                    // the camera. For example, savedYaw 3.0 and yaw -3.0 give -6.0, corrected to
                    // (-3 + 2π) - 3 ≈ 0.28.
                    double yawDelta = yaw - savedYaw;
                    if( yawDelta > Math.PI ) {
                        yawDelta = yaw - (savedYaw + 2 * Math.PI);
                    } else if( yawDelta < -Math.PI ) {
                        yawDelta = (yaw + 2 * Math.PI) - savedYaw;
                    }
                    double pitchDelta = pitch - savedPitch;
                     
                    draggedYaw = savedYaw + yawDelta * 0.5;
                    draggedPitch = savedPitch + pitchDelta * 0.25;
                    Quatd temp = new Quatd().fromAngles(draggedPitch, draggedYaw, 0);
                    camera.setRotation(temp.toQuaternion());
                } else {
                    draggedYaw = savedYaw;
                    draggedPitch = savedPitch;
                }
            } 
        }

        // But our movement position should be updated based on where
        // the server says we are... etc...
        if( self.applyChanges() ) {
            log.info("self changes");

            BodyPosition bPos = self.get(BodyPosition.class);
            log.info("self pos update:" + bPos);

            // Position has been reset by a teleport or something
            if( bPos != null ) {
                bPos.initialize(avatarId, 12);
            }
        } else {
            BodyPosition bPos = self.get(BodyPosition.class);
            updateAvatarPosition(bPos);
        }
        // Maps the local sun value to a 0..1 override target; for example, sun 6 gives 1 - 3/6 =
        // 0.5.
        if( localEnv.update() ) {

            int sun = localEnv.getSun();

            // Override ramp
            //    sun= 0 to  3 == 1
            //    sun= 3 to  9 == 1 -> 0
            //    sun= 9 to 10 == 0
            double override = 0;
            if( sun <= 3 ) {
                override = 1;
            } else if( sun < 9 ) {
                override = 1 - (sun-3)/6.0;
            }
            environment.setLocalOverrideTarget(override);
        }
       
        // The underwater factor reaches post-processing only when it changes.
        if( underwaterLevel != localEnv.getUnderwaterFactor() ) {
            underwaterLevel =  localEnv.getUnderwaterFactor();
            getState(PostProcessingState.class).setWaterLevel( underwaterLevel );
        }
    }

    /**
     * Counts frames in a row without a BodyPosition, so the warning logs once per run and the
     * resume message reports how many frames were missed.
     */
    private int nullCount = 0;

    protected void updateAvatarPosition( BodyPosition bPos ) {

        long t = time.getTime();

        if( bPos == null ) {
            nullCount++;
            if( nullCount == 1 )
                log.warn("Body position is null");
            return;
        }
        if( nullCount > 0 ) {
            log.info("Body position resumed after:" + nullCount + " missed frames");
            nullCount = 0;
        }
        // A null frame means no position exists yet for time t; at time 0 this is expected and not
        // logged.
        ChildPositionTransition3d frame = bPos.getFrame(t);
        if( frame == null ) {
            // Then we don't have a position yet... or some other error
            // occurred
            if( t != 0 ) {
                log.warn("no transition frame for time:" + t);
            }
            return;
        }
        
        // Update the position
        boolean cameraMoved = false;
        Vec3d v = frame.getPosition(t, true);
        // Small moves under 1e-4 units leave the feet and eye positions alone. The clone matters
        // because v is changed in place further down.
        if( v.distanceSq(viewPosition.getObject()) > DISTANCE_EPSILON_SQ ) {
            viewPosition.setObject(v.clone());
            eyePosition.setObject(v.add(calculateEyeOffset()));
            cameraMoved = true;
        }
        
        // Update the orientation
        Quatd q = frame.getRotation(t, true);
        cameraMoved = true;
        viewOrientation.setObject(q.clone());

        if( cameraMoved ) {
            cameraPosition.setObject(v.add(calculateCameraOffset()));

            localEnv.setPosition(cameraPosition.getObject());
            localEnv.setLook(movementHandler.rotation.mult(Vec3d.UNIT_Z));
        }
        // Place the camera relative to the origin of its leaf cell
        GridCell cell = GameConstants.LEAF_GRID.getContainingCell(v);
        v.x -= cell.getWorldOrigin().x;
        v.z -= cell.getWorldOrigin().z;        
        v.addLocal(calculateCameraOffset());
        // During playback the tape places the camera.
        if( !playback ) {
            camera.setLocation( v.toVector3f() );
        }
    }

    protected Vec3d calculateEyeOffset() {
        return new Vec3d(0, 1.5, 0);   
    } 

    /**
     * Uses the camera's current direction, which is the rotation set earlier in this frame or the
     * last one. Third person sits 3 units behind the eye; first person sits 0.1 forward of it.
     */
    protected Vec3d calculateCameraOffset() {
        Vec3d eye = new Vec3d(0, 1.5, 0);

        if( thirdPerson ) { 
            Vec3d back = new Vec3d(camera.getDirection().mult(-3));
            eye.addLocal(back);
        } else {
            // Push the camera slightly forward of the eye
            Vec3d fwd = new Vec3d(camera.getDirection().mult(0.1f));
            eye.addLocal(fwd);
        }
        return eye;
    } 

    /**
     * Only logs avatar changes; avatarId is not updated here.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        @Override
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }

    /**
     *  Handles the translation of input from the input mapper, etc.. into
     *  the three values that the networking interprets.
     */
    public class WalkHandler extends AbstractMovementTarget {
        private Quatd rotation = new Quatd();
        private Vec3d forces = new Vec3d();
        private MovementInput lastSent = null;

        private boolean superRun = false;
        private boolean jump = false;
        /**
         * Bit mask sent with each movement input: jump is 1, primary drag 2, secondary drag 4. For
         * example, jumping while primary-dragging gives 3.
         */
        private int flags = 0;
        private boolean primaryDrag = false;
        private boolean secondaryDrag = false;

        public WalkHandler() {
        }

        public void setSuperRun( InputState state ) {
            this.superRun = state == InputState.Positive;
        }

        /**
         * Flags are rebuilt from all three booleans on each change, so none of them is lost.
         */
        public void setJump( InputState state ) {
            this.jump = state == InputState.Positive;
            resetFlags();
        }

        public void setPrimaryDrag( boolean primaryDrag ) {
            this.primaryDrag = primaryDrag;
            resetFlags();
        }

        public void setSecondaryDrag( boolean secondaryDrag ) {
            this.secondaryDrag = secondaryDrag;
            resetFlags();
        }

        protected void resetFlags() {
            this.flags = 0;
            if( jump ) {
                flags |= 1;
            }
            if( primaryDrag ) {
                flags |= 2;
            }
            if( secondaryDrag ) {
                flags |= 4;
            }
        }

        /**
         *  Called by MovementState to set the current camera rotation
         *  and the directional forces being applied.  This is
         *  important to realize since MovementInput defines the movement
         *  forces in the local camera coordinate rather than the 'global'
         *  coordinate system.  
         */
        @Override
        public void move( Quatd rotation, Vec3d movementForces, double tpf ) {
            // Keep the current rotation and set the current force
            this.rotation.set(rotation);

            if( superRun ) {
                // Super run scales the input forces by 4 before they are stored.
                this.forces.set(movementForces.mult(4));
            } else { 
                this.forces.set(movementForces);
            }
        }

        @Override
        public void setRotation( Quatd rotation ) {
            this.rotation.set(rotation);
            cameraOrientation.setObject(this.rotation);
        }

        @Override
        public Quatd getRotation() {
            return rotation;
        }

        public void send() {
            // Clones are sent because move keeps changing forces and rotation in place after each
            // send.
            MovementInput move = new MovementInput(forces.clone(), rotation.clone(), (byte)flags);
            lastSent = move;
            session.setMovementInput(move);
        }
    }


    private class RecordCommand extends AbstractShellCommand {
        public RecordCommand() {
            super( "Records the movement of the player." );
        }

        @Override
        public Object execute( CommandShell shell, String args ) {

            // Also let the server know to record
            session.executeCommand("record", avatarId);
 
            record();
            
            return null;
        }
    }

    private class PlayCommand extends AbstractShellCommand {
        public PlayCommand() {
            super( "Plays back previously recorded player movement." );
        }

        @Override
        public Object execute( CommandShell shell, String args ) {

            // Also let the server know to play
            session.executeCommand("play", avatarId);
 
            play();
            
            return null;
        }
    }

    private class StopCommand extends AbstractShellCommand {
        public StopCommand() {
            super( "Stops and playback or recording." );
        }

        @Override
        public Object execute( CommandShell shell, String args ) {

            // Also let the server know to stop
            session.executeCommand("stop", avatarId);
 
            stop();
            
            return null;
        }
    }

    /**
     * update returns false once the tape is done, which makes AvatarState drop it.
     */
    private static interface TapeTask {
        public boolean update( long time );
        public long getDuration();
    }

    private class RecordTask implements TapeTask {

        PathBuffer buffer;

        public RecordTask( PathBuffer buffer ) {
            this.buffer = buffer;
        } 

        @Override
        public long getDuration() {
            return buffer.getDuration();
        }

        /**
         * Captures the camera's location each frame; x and z are relative to the leaf cell origin,
         * so playback replays them in that same local space.
         */
        @Override
        public boolean update( long time ) {
            Vec3d pos = new Vec3d(camera.getLocation());
            Quatd quat = new Quatd(camera.getRotation());
            buffer.addFrame(time, pos, quat);
            return true;
        }
    }

    private class PlayTask implements TapeTask {
        PathBuffer buffer; 
        private List<PositionTransition3d> frames = new ArrayList<PositionTransition3d>();
        private PositionTransition3d currentFrame;
        private Long startTime = null; 
        private long currentTime;
        private int currentIndex;

        /**
         * Needs at least one recorded frame, since the first frame is taken at once. Setting
         * playback here stops input sending and live camera placement from the next update on.
         */
        public PlayTask( PathBuffer buffer ) {
            this.buffer = buffer;
            this.frames = buffer.getFrames();
            this.currentTime = 0;            
            this.currentIndex = 0;
            this.currentFrame = frames.get(currentIndex);    
            playback = true;
        }

        @Override
        public long getDuration() {
            // Returns -1 until the first update sets the start time; currentTime is already
            // relative to it.
            return startTime == null ? -1 : currentTime;
        }

        @Override
        public boolean update( long time ) {
            if( !advance(time) ) {
                playback = false;
                return false;
            }

            camera.setLocation(currentFrame.getPosition(currentTime, true).toVector3f());           
            camera.setRotation(currentFrame.getRotation(currentTime, true).toQuaternion());
            return true;
        }
        
        /**
         * Times are made relative to the first update, which counts as 0. The search only moves
         * forward through the frames; once no frame contains the time, playback ends.
         */
        protected boolean advance( long time ) {
            if( startTime == null ) {
                startTime = time;
                time = 0;
            } else {
                time = time - startTime;
            } 

            if( currentFrame.containsTime(time) ) {
                currentTime = time;
                return true;
            }

            while( currentIndex < frames.size() ) {
                currentFrame = frames.get(currentIndex);
                if( currentFrame.containsTime(time) ) {
                    currentTime = time;
                    return true;
                }
                currentIndex++;
            }
            return false;
        }  
    }


    /**
     *  Wraps a value in radians so that it reads as an angle and
     *  prints in degrees.
     */
    private class Angle {
        public double radians;

        public Angle( double radians ) {
            this.radians = radians;
        }

        @Override
        public String toString() {
            return "Angle[" + Math.toDegrees(radians) + "]";
        }
    }
       
}
