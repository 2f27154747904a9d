package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetLoadException;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.simsilica.lemur.core.VersionedReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zenratia.client.GameSettingsState;
import zenratia.client.ZenratiaConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Plays named music and sound effects and mixes the ambient sounds, at the
 *  music, effects and ambient volumes (0-100) and mute switch of the settings.
 *  Music and ambient sounds fade in and out.
 */
public class SoundState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundState.class);

    public static final String LOADING_MUSIC = "Loading Music";

    private final Map<String, String> registry = new HashMap<>();
    /**
     * Music by name. An entry stays while it plays or fades and is dropped in update once a
     * fade-out reaches silence.
     */
    private final Map<String, Playing<AudioNode>> music = new HashMap<>();
    /**
     * Each effect node is loaded once per name and reused. playInstance lets the same effect
     * overlap itself.
     */
    private final Map<String, AudioNode> effects = new HashMap<>();
    private final AmbientSound ambient = new AmbientSound();

    private boolean muted;
    private double musicVolume;
    private double effectsVolume;
    private double ambientVolume;
    private VersionedReference<Boolean> mutedRef;
    private VersionedReference<Double> musicRef;
    private VersionedReference<Double> effectsRef;
    private VersionedReference<Double> ambientRef;

    public SoundState() {
        registerSound(LOADING_MUSIC, "Sounds/Music/Loading.ogg");
    }

    /**
     *  Gives a sound asset a name to play it by.
     */
    public void registerSound( String name, String assetPath ) {
        // Registering a name again replaces its path. Sounds that are already loaded keep the old
        // asset.
        registry.put(name, assetPath);
    }

    /**
     *  True while the named music plays and is not fading out.
     */
    public boolean isPlaying( String name ) {
        Playing<AudioNode> p = music.get(name);
        // Music that is fading out counts as not playing, so a caller may start it again.
        // playMusic then fades it back in from its current level.
        return p != null && !p.isStopping();
    }

    /**
     *  Starts the named music looping, fading in over the given seconds.  Music that
     *  is fading out fades back in.
     */
    public void playMusic( String name, double fadeIn ) {
        Playing<AudioNode> p = music.get(name);
        // The music is already present, so only the fade direction changes and it carries on
        // without restarting.
        if( p != null ) {
            p.fadeIn(fadeIn);
            return;
        }
        AudioNode node = loadSound(name, true);
        if( node == null ) {
            return;
        }
        node.setLooping(true);
        // New music starts silent and fades in
        p = new Playing<>(node, 0);
        p.fadeIn(fadeIn);
        // The volume is set before play so the first frame is not heard at full volume. With
        // fadeIn <= 0 the fade is already 1 here.
        node.setVolume((float)(getMusicLevel() * p.fade));
        node.play();
        music.put(name, p);
    }

    /**
     *  Plays the named effect once at the effects volume.
     */
    public void playEffect( String name ) {
        // When muted or at zero volume, the effect is not loaded or queued and is simply skipped.
        if( getEffectsLevel() <= 0 ) {
            return;
        }
        AudioNode node = effects.get(name);
        if( node == null ) {
            node = loadSound(name, false);
            if( node == null ) {
                return;
            }
            effects.put(name, node);
        }
        node.setVolume((float)getEffectsLevel());
        node.playInstance();
    }

    /**
     *  Fades out all music and the current ambient sounds over the given seconds;
     *  they are stopped and dropped once silent.
     */
    public void stopAll( double fadeOut ) {
        // Entries stay in the map until their fade reaches 0. With fadeOut <= 0 they are removed
        // on the next update.
        for( Playing<AudioNode> p : music.values() ) {
            p.fadeOut(fadeOut);
        }
        // Only the current sources fade. A source added afterwards starts at full volume.
        ambient.fadeOut(fadeOut);
    }

    public AmbientSound getAmbientSound() {
        return ambient;
    }

    public double getMusicLevel() {
        // Settings hold 0-100 and levels are 0-1, so 50 gives 0.5. Muting returns 0 but keeps the
        // stored volumes.
        return muted ? 0 : musicVolume / 100;
    }

    public double getEffectsLevel() {
        return muted ? 0 : effectsVolume / 100;
    }

    public double getAmbientLevel() {
        return muted ? 0 : ambientVolume / 100;
    }

    /**
     * An unregistered name logs a warning and returns null.
     */
    protected AudioNode loadSound( String name, boolean stream ) {
        String path = registry.get(name);
        if( path == null ) {
            log.warn("No sound registered as:" + name);
            return null;
        }
        return loadAudio(path, stream);
    }

    /**
     *  Loads a non-positional audio node, or returns null (logged) if the asset
     *  can't be loaded.
     */
    AudioNode loadAudio( String path, boolean stream ) {
        try {
            // Music is streamed (playMusic passes true). Effects and ambient sounds are loaded as
            // buffers.
            AudioNode node = new AudioNode(getApplication().getAssetManager(), path,
                                           stream ? AudioData.DataType.Stream : AudioData.DataType.Buffer);
            // Non-positional, so the volume does not depend on the listener's position.
            node.setPositional(false);
            return node;
        } catch( AssetNotFoundException | AssetLoadException e ) {
            log.warn("Error loading sound:" + path, e);
            return null;
        }
    }

    @Override
    protected void initialize( Application app ) {
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        muted = config.getStartupSetting("SoundState.muted", false);
        musicVolume = config.getStartupSetting("SoundState.musicVolume", 50.0);
        effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75.0);
        ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75.0);

        // The settings window edits the volumes live
        GameSettingsState settings = getState(GameSettingsState.class);
        // Without a settings state, the volumes stay at their startup values and the references
        // stay null.
        if( settings != null ) {
            mutedRef = settings.createMuteReference();
            musicRef = settings.createMusicVolumeReference();
            effectsRef = settings.createEffectsVolumeReference();
            ambientRef = settings.createAmbientVolumeReference();
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Stops at once with no fade, unlike stopAll.
        for( Playing<AudioNode> p : music.values() ) {
            p.sound.stop();
        }
        music.clear();
        ambient.stop();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The four references are set together, so checking one is enough.
        if( mutedRef != null ) {
            if( mutedRef.update() ) {
                muted = mutedRef.get();
            }
            if( musicRef.update() ) {
                musicVolume = musicRef.get();
            }
            if( effectsRef.update() ) {
                effectsVolume = effectsRef.get();
            }
            if( ambientRef.update() ) {
                ambientVolume = ambientRef.get();
            }
        }

        // The music volume is reapplied every frame so setting changes apply at once. The iterator
        // allows dropping faded-out entries during the loop.
        for( Iterator<Playing<AudioNode>> it = music.values().iterator(); it.hasNext(); ) {
            Playing<AudioNode> p = it.next();
            if( p.update(tpf) ) {
                p.sound.setVolume((float)(getMusicLevel() * p.fade));
            } else {
                p.sound.stop();
                it.remove();
            }
        }
        ambient.update(tpf);
    }

    /**
     *  The ambient mix: sound groups added as sources play at the ambient volume.
     */
    public class AmbientSound {

        private final List<Playing<CompositeAudio>> sources = new ArrayList<>();

        public void addSource( CompositeAudio source ) {
            // Sources start at full fade with no fade-in.
            sources.add(new Playing<>(source, 1));
        }

        protected void fadeOut( double time ) {
            for( Playing<CompositeAudio> p : sources ) {
                p.fadeOut(time);
            }
        }

        protected void update( float tpf ) {
            for( Iterator<Playing<CompositeAudio>> it = sources.iterator(); it.hasNext(); ) {
                Playing<CompositeAudio> p = it.next();
                if( p.update(tpf) ) {
                    // The group receives the ambient level times its fade, e.g. 0.75 * 0.5 =
                    // 0.375.
                    p.sound.update(getAmbientLevel() * p.fade);
                } else {
                    p.sound.stop();
                    it.remove();
                }
            }
        }

        protected void stop() {
            for( Playing<CompositeAudio> p : sources ) {
                p.sound.stop();
            }
            sources.clear();
        }
    }

    /**
     *  A sound with a fade factor (0-1) that moves at a rate per second.
     */
    static class Playing<T> {
        final T sound;
        double fade;
        double rate;

        Playing( T sound, double fade ) {
            this.sound = sound;
            this.fade = fade;
        }

        /**
         * A time <= 0 jumps to full at once. Otherwise the fade rises from its current value, e.g.
         * 2 seconds gives 0.5 per second.
         */
        void fadeIn( double time ) {
            if( time <= 0 ) {
                fade = 1;
                rate = 0;
            } else {
                rate = 1 / time;
            }
        }

        void fadeOut( double time ) {
            if( time <= 0 ) {
                fade = 0;
                // The negative rate keeps it marked as stopping, so the next update ends it.
                rate = -1;
            } else {
                rate = -1 / time;
            }
        }

        boolean isStopping() {
            return rate < 0;
        }

        /**
         *  Moves the fade; false once a fade out has reached silence.
         */
        boolean update( float tpf ) {
            // The fade is kept within 0-1. For example, rate 0.5 with tpf 0.1 adds 0.05.
            fade = Math.max(0, Math.min(1, fade + rate * tpf));
            // Once fully faded in, the rate goes to 0 so the fade holds at 1.
            if( rate > 0 && fade >= 1 ) {
                rate = 0;
            }
            // Only a fade-out that reaches 0 ends the sound. A fade of 0 with rate 0 keeps playing
            // silently.
            return !(rate < 0 && fade <= 0);
        }
    }
}
