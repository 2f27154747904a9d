/*
 * Every method returns at once without touching its arguments, so play, pause, parameter and
 * cleanup calls on audio nodes change no state here. Playback time is the only value any method
 * gives back.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

/**
 *  An audio renderer that plays nothing, for running without a sound device:
 *  audio code keeps working and stays silent.
 */
public class NullAudioRenderer implements AudioRenderer {

    @Override
    public void setListener( Listener listener ) {
    }

    @Override
    public void setEnvironment( Environment env ) {
    }

    @Override
    public void playSourceInstance( AudioSource src ) {
    }

    @Override
    public void playSource( AudioSource src ) {
    }

    @Override
    public void pauseSource( AudioSource src ) {
    }

    @Override
    public void stopSource( AudioSource src ) {
    }

    @Override
    public void updateSourceParam( AudioSource src, AudioParam param ) {
    }

    @Override
    public void updateListenerParam( Listener listener, ListenerParam param ) {
    }

    @Override
    public float getSourcePlaybackTime( AudioSource src ) {
        // Reports zero seconds for any source, since nothing ever advances.
        return 0;
    }

    @Override
    public void deleteFilter( Filter filter ) {
    }

    @Override
    public void deleteAudioData( AudioData ad ) {
    }

    /**
     * Nothing is opened, so cleanup has nothing to release.
     */
    @Override
    public void initialize() {
    }

    /**
     * There are no sources to step each frame.
     */
    @Override
    public void update( float tpf ) {
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public void cleanup() {
    }
}
