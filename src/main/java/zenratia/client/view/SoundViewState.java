/*
 * Plays positional sounds for entities that carry both SoundInfo and SpawnPosition in the grid
 * cells around the player. Each frame, update follows the avatar position. A cell change rebases
 * every audio node and the listener onto that cell's world origin, and a change in x or z also
 * rebuilds the entity filter over the surrounding cells. SoundContainer turns matching entities
 * into SoundView objects and mirrors them into prioritySounds. After attenuation and volume are
 * refreshed, resetPriorities ranks the views and lets only the top maxAudible of them hold a
 * playing AudioNode.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.audio.Listener;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.state.DebugHudState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.es.SoundInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundViewState.class);

    private WorldViewState worldState;
    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    private AvatarState avatar;

    /**
     * Used to convert between world positions and cells and to compute the cell ids that the
     * entity filter matches.
     */
    private Grid grid = GameConstants.PHYSICS_GRID;

    private Node soundRoot;

    /**
     * Cell that holds the avatar. It is changed in place with set, so the same instance is kept.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * World position of centerCell's origin. Audio nodes and the listener are placed relative to
     * it, so the float values sent to the audio side stay small.
     */
    private Vec3i centerWorld;

    // The currently active cell center for sound filtering.
    private Vec3i soundCenter = new Vec3i();

    // The range of cells around the soundCenter that we watch.
    private int soundGridRadius = 1;

    // The entity filters we use to watch cells.
    private ComponentFilter[][] gridFilters;
    private TimeSource timeSource;

    private SoundContainer sounds;

    private VersionedHolder<String> soundCount;
    private VersionedHolder<String> audibleCount;

    /**
     * Settings references polled in update. A change in mute or effects volume triggers
     * resetVolume.
     */
    private VersionedReference<Boolean> muteRef;
    private VersionedReference<Double> ambientVolumeRef;
    private VersionedReference<Double> effectsVolumeRef;

    /**
     * The renderer's listener from before this state replaced it. cleanup restores it.
     */
    private Listener originalListener;
    /**
     * Listener handed to the audio renderer. Its location is relative to centerWorld, the same
     * frame the audio nodes use.
     */
    private Listener ears = new Listener();

    /**
     * Number of highest-priority sounds allowed to have a playing AudioNode at the same time.
     */
    private int maxAudible = 5;

    protected void initialize( Application app ) {

        this.ed = getState(GameSessionState.class).getEntityData();
        this.timeSource = getState(GameSessionState.class).getTimeSource();

        this.soundRoot = new Node("soundRoot");

        this.worldState = getState(WorldViewState.class, true);
        this.avatar = getState(AvatarState.class, true);

        muteRef = getState(GameSettingsState.class, true).createMuteReference();
        ambientVolumeRef = getState(GameSettingsState.class, true).createAmbientVolumeReference();
        effectsVolumeRef = getState(GameSettingsState.class, true).createEffectsVolumeReference();

        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            soundCount = debug.createDebugValue("Sounds", DebugHudState.Location.Right);
        }

        // Must exist before the updateViewPosition call below, which iterates the views and sets
        // the container's filter.
        sounds = new SoundContainer(ed);

        originalListener = app.getListener();
        // Audio is now heard from ears, which update positions and turns each frame.
        app.getAudioRenderer().setListener(ears);

        posRef = getState(AvatarState.class).createPositionReference();

        // Forced, so the cell filter is built at startup whatever centerCell's starting value is.
        updateViewPosition(posRef.get(), true);
    }

    @Override
    protected void cleanup( Application app ) {
        app.getAudioRenderer().setListener(originalListener);
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(soundRoot);

        // The container only begins producing SoundViews once the state is enabled.
        sounds.start();
    }

    @Override
    protected void onDisable() {
        soundRoot.removeFromParent();

        sounds.stop();
    }

    public void update( float tpf ) {

        boolean resetPriorities = false;

        // Check for a position change
        if( posRef.update() ) {
            // Runs first so that centerWorld is current before the listener location is computed
            // against it.
            updateViewPosition(posRef.get(), false);

            // Calculate the player eye coordinates relative to the
            // center
            Vec3d loc = avatar.getEyePosition().subtract(centerWorld);

            ears.setLocation(loc.toVector3f());

            resetPriorities = true;
        }

        // Point the listener in the camera facing direction.
        ears.setRotation(avatar.getCameraFacing().toQuaternion());

        boolean volumeChanged = false;
        if( muteRef.update() ) {
            volumeChanged = true;
        }
        if( effectsVolumeRef.update() ) {
            volumeChanged = true;
        }

        // Update all of the sounds
        if( sounds.update() ) {
            // A true result means the container applied entity changes, so new or removed views
            // must be re-ranked.
            resetPriorities = true;
        }

        // Update everything's distance and attenuation
        Vec3d pos = posRef.get();
        // Uses the absolute avatar position because worldPos is absolute. A change above the
        // attenuation threshold triggers both a re-rank and a volume update.
        for( SoundView view : sounds.getArray() ) {
            if( view.calculateAttenuation(pos) ) {
                resetPriorities = true;
                volumeChanged = true;
            }
        }

        // Volumes are refreshed before the re-rank. Nodes that resetPriorities starts read the
        // current volume themselves.
        if( volumeChanged ) {
            resetVolume();
        }

        if( resetPriorities ) {
            resetPriorities();
        }

        if( soundCount != null ) {
            soundCount.setObject(String.valueOf(sounds.size()));
        }
    }

    /**
     * Only a change of cell (or forceUpdate) rebases coordinates. The entity filter is rebuilt
     * only when the x or z cell changes, or when forced. Vertical cell changes keep the same filter
     * because the filter cells use y = 0.
     */
    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        Vec3i newCenter = grid.worldToCell(center);

        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }

        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
        log.info("centerWorld:" + centerWorld);

        // Every audio node is repositioned against the new centerWorld whenever the cell changes,
        // including vertical changes.
        resetRelativeCoordinates();

        if( forceUpdate || soundCenter.x != centerCell.x || soundCenter.z != centerCell.z ) {
            soundCenter.x = centerCell.x;
            soundCenter.z = centerCell.z;
            resetSoundFilter();
        }
    }

    /**
     *  Called when the frame of reference for world relative sound
     *  coordinates has changed.
     */
    protected void resetRelativeCoordinates() {
        for( SoundView view : sounds.getArray() ) {
            view.updateRelativePosition();
        }
    }

    /**
     * Builds a square of (2r+1)² cell filters around soundCenter and ORs them into the container
     * filter. With radius 1 and soundCenter at x 5, z 7, cells x 4..6 and z 6..8 give nine
     * filters. Each one matches SpawnPosition.binId against the grid id of that cell at y 0.
     * gridFilters holds the same filters, indexed by x and z offset.
     */
    protected void resetSoundFilter() {
        int size = soundGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];

        ComponentFilter[] filters = new ComponentFilter[size * size];

        int xOffset = soundCenter.x - soundGridRadius;
        int zOffset = soundCenter.z - soundGridRadius;

        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }

        sounds.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    protected double getEffectsVolume() {

        if( muteRef == null || effectsVolumeRef == null ) {
            // We are closing down or something.
            return 0;
        }

        if( muteRef.get() ) {
            return 0;
        }
        // The setting is a percentage, so 50 gives 0.5.
        return effectsVolumeRef.get() / 100;
    }

    protected void resetVolume() {
        for( SoundView view : sounds.getArray() ) {
            view.resetVolume();
        }
    }

    private SoundSort soundSort = new SoundSort();
    private List<SoundView> prioritySounds = new ArrayList<>();

    /**
     * Sorts by descending priority and marks only the first maxAudible views audible. setAudible
     * then starts or stops their nodes. The effective volume and distance computed here are used
     * only in trace output.
     */
    protected void resetPriorities() {

        if( log.isTraceEnabled() ) {
            log.trace("-------------resetPriorities()---------------");
        }

        // Limit the active audio
        Collections.sort(prioritySounds, soundSort);

        for( int i = 0; i < prioritySounds.size(); i++ ) {
            SoundView view = prioritySounds.get(i);

            double vol = view.getEffectiveVolume(posRef.get());

            if( i < maxAudible ) {
                view.setAudible(true);
            } else {
                view.setAudible(false);
            }

            if( i < maxAudible ) {
                double dist = posRef.get().distance(view.worldPos);
                if( log.isTraceEnabled() ) {
                    log.trace("[" + i + "]" + view.entity.getId() + " vol:" + vol
                             + " att:" + view.attenuation
                             + "  effective:" + vol * view.attenuation
                             + " audible:" + view.audible
                             + " dist:" + dist);
                }
            }
        }
    }

    /**
     * The negated comparison puts the highest priority first.
     */
    private class SoundSort implements Comparator<SoundView> {
        @Override
        public int compare( SoundView s1, SoundView s2 ) {
            Vec3d pos = posRef.get();
            return -Double.compare(s1.getPriority(pos), s2.getPriority(pos));
        }
    }

    private class SoundView {

        private Entity entity;
        private AudioNode audio;
        private Spatial debugSpatial;
        private int useCount;
        private boolean dynamic;
        private SpawnPosition pos;
        private SoundInfo soundInfo;
        private int visibleCount;

        private Vec3d worldPos;

        private boolean audible = false;

        private double attenuation;
        private double clampDistance = 32;

        public SoundView( Entity entity ) {
            this.entity = entity;
            log.info("new SoundView(" + entity + ")");

        }

        public void setAudible( boolean audible ) {
            if( this.audible == audible ) {
                return;
            }
            this.audible = audible;
            resetAudible();
        }

        /**
         * Priority is volume divided by squared distance. The squared distance has a floor of 0.1,
         * so a sound at the listener still has a finite priority. For example, volume 1 at
         * distance 2 gives 0.25, and volume 2 at distance 4 gives 0.125.
         */
        public double getPriority( Vec3d listenerPos ) {
            double dSq = worldPos.distanceSq(listenerPos);
            if( dSq < 0.1 ) {
                dSq = 0.1;
            }
            return soundInfo.getVolume() / dSq;
        }

        /**
         * Returns true only when attenuation moves by more than 0.001, so small drift triggers no
         * volume or priority work. With clampDistance 32 and volume 1, distance 8 gives 1 - 8/32 =
         * 0.75. Any distance past 32 gives 0.
         */
        public boolean calculateAttenuation( Vec3d listenerPos ) {

            // Linear attenuation from full volume at the listener down to
            // zero at the clamp distance scaled by the sound's volume.
            double d = worldPos.distance(listenerPos);

            // Clamp to the maximum distance
            double max = clampDistance * soundInfo.getVolume();
            if( d > max ) {
                d = max;
            }
            double newAttenuation = 1.0 - d / max;

            if( Math.abs(newAttenuation - attenuation) > 0.001 ) {
                attenuation = newAttenuation;
                return true;
            }
            return false;
        }

        /**
         * After d is clamped to the range 1 to 200, the gain 1/(1+(d-1)) equals 1/d. A volume 1
         * sound 4 units away gives 0.25, and anything within 1 unit keeps its full volume.
         */
        public double getEffectiveVolume( Vec3d listenerPos ) {
            double d = worldPos.distance(listenerPos);

            // Clamp the distance to the 1 to 200 range
            if( d < 1 ) {
                d = 1;
            } else if( d > 200 ) {
                d = 200;
            }

            double gain = 1.0 / (1.0 + (d - 1));
            return gain * soundInfo.getVolume();
        }

        /**
         * pos is stored before setWorldPosition runs because updateRelativePosition reads the
         * spawn position.
         */
        public void setPosition( SpawnPosition pos ) {
            this.pos = pos;
            setWorldPosition(pos.getLocation());
            updateRelativePosition();
        }

        public void setSound( SoundInfo soundInfo ) {

            // An equal SoundInfo is ignored. A different one restarts the node only if this view
            // is audible.
            if( Objects.equals(this.soundInfo, soundInfo) ) {
                return;
            }

            this.soundInfo = soundInfo;
            if( audible ) {
                resetAudible();
            }
        }

        /**
         * Becoming inaudible stops and detaches the node. Becoming audible builds a fresh node
         * from the current SoundInfo, starts it and attaches it under soundRoot.
         */
        protected void resetAudible() {
            if( !audible ) {
                if( audio != null ) {
                    log.info("stopping and removing:" + audio);
                    audio.stop();
                    audio.removeFromParent();
                }
                return;
            }

            // Stop any previously playing node before replacing it
            if( audio != null ) {
                audio.stop();
                audio.removeFromParent();
            }

            log.info("playing:" + soundInfo.getSoundName(ed) + " at:" + pos
                    + "  volume:" + getEffectsVolume());

            // The second argument is false, so the clip is loaded as non-streamed data.
            AudioKey key = new AudioKey(soundInfo.getSoundName(ed), false, true);
            AudioData data = getApplication().getAssetManager().loadAudio(key);
            log.info("audio data type:" + data.getDataType() + "  duration:" + data.getDuration()
                    + " channels:" + data.getChannels());

            audio = new AudioNode(data, key);
            audio.setPositional(true);
            // Final volume is the effects setting times the sound's own volume times the distance
            // attenuation.
            audio.setVolume((float)(getEffectsVolume() * soundInfo.getVolume() * attenuation));
            audio.setRefDistance(1);
            audio.setMaxDistance(200);
            audio.setLooping(soundInfo.isLooping());

            // Need to see how long we should be playing this sound with respect to
            // our start time and adjust accordingly.
            long time = timeSource.getTime();
            long startTime = soundInfo.getStartTime();
            // Dividing by 1e9 turns the nanosecond time difference into seconds elapsed since the
            // sound's start time.
            double seek = (time - startTime) / 1000000000.0;
            if( seek >= 0 && data.getDuration() > 0 ) {
                // The modulo keeps a late-joining listener in phase. A sound that started 2.5 s
                // ago with a 1 s clip begins at offset 0.5 s.
                double localSeek = seek % data.getDuration();
                log.info("Need to seek ahead:" + seek + "   modulo:" + localSeek);
                audio.setTimeOffset((float)localSeek);
            } else {
                // When the start time is still ahead, or the clip has no duration, the node plays
                // from its beginning with no offset.
                log.info("Need to delay:" + (-seek));
            }
            audio.play();
            soundRoot.attachChild(audio);

            // Places the new node. updateRelativePosition skips positioning while audio is null.
            updateRelativePosition();
        }

        public void update( Entity entity ) {

            log.info("update(" + entity + ")");

            setPosition(entity.get(SpawnPosition.class));
            setSound(entity.get(SoundInfo.class));
        }

        /**
         * Stops and detaches the node. The audio field itself is kept.
         */
        public void release() {

            log.info("release(" + entity + ")");

            if( audio != null ) {
                log.info("releasing, stopping and removing:" + audio);
                audio.stop();
                audio.removeFromParent();
            }
        }

        public void resetVolume() {
            if( audio != null ) {
                audio.setVolume((float)(getEffectsVolume() * soundInfo.getVolume() * attenuation));
            }
        }

        public void setWorldPosition( Vec3d worldPos ) {
            this.worldPos = worldPos;
            updateRelativePosition();
        }

        /**
         * For example, a spawn location of (40, 5, 70) with centerWorld at (32, 0, 64) puts the
         * node at (8, 5, 6).
         */
        public void updateRelativePosition() {

            // Get the position relative to the root node
            Vec3d loc = pos.getLocation();

            // Adjust to be relative to the centerWorld
            loc = loc.subtract(centerWorld.toVec3d());

            if( audio != null ) {
                audio.setLocalTranslation(loc.toVector3f());
                audio.setLocalRotation(pos.getOrientation().toQuaternion());
            }
        }
    }

    private class SoundContainer extends EntityContainer<SoundView> {

        public SoundContainer( EntityData ed ) {
            super(ed, SoundInfo.class, SpawnPosition.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public SoundView[] getArray() {
            return super.getArray();
        }

        /**
         * updateObject runs before the view joins prioritySounds, so its position and sound are
         * set. The view stays inaudible until the next resetPriorities.
         */
        @Override
        protected SoundView addObject( Entity e ) {
            SoundView object = new SoundView(e);
            updateObject(object, e);
            prioritySounds.add(object);
            return object;
        }

        @Override
        protected void updateObject( SoundView object, Entity e ) {
            object.update(e);
        }

        /**
         * Releases the audio first, then drops the view from the priority list so it is no longer
         * ranked.
         */
        @Override
        protected void removeObject( SoundView object, Entity e ) {
            object.release();
            prioritySounds.remove(object);
        }
    }

}
