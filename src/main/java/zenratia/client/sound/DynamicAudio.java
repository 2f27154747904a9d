/*
 * Holds one looping sound that a CompositeAudio group drives by calling update with the group's
 * volume each frame. The node is loaded through SoundState.loadAudio as a buffered, non-streamed
 * asset. A failed load is remembered so it is not retried every frame. stop halts the node but
 * keeps it, so a later audible update starts it again.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioNode;

import java.util.function.Supplier;

/**
 *  One looping ambient sound whose volume follows a supplier times its parent
 *  group's volume.  It is loaded when first audible and paused while silent.
 */
public class DynamicAudio {

    /**
     * Products below this count as silent, e.g. parent 0.5 times supplier 0.001 gives 0.0005,
     * which pauses the sound.
     */
    private static final double SILENT = 0.001;

    private final SoundState sounds;
    private final String assetPath;
    private final Supplier<Double> volume;
    private AudioNode node;
    private boolean failed;
    private boolean playing;

    public DynamicAudio( SoundState sounds, String assetPath, Supplier<Double> volume ) {
        this.sounds = sounds;
        this.assetPath = assetPath;
        this.volume = volume;
    }

    /**
     * Null and negative values become 0, and there is no upper bound.
     */
    static double clamp( Double value ) {
        return value == null ? 0 : Math.max(0, value);
    }

    public void update( double parentVolume ) {
        double v = parentVolume * clamp(volume.get());
        if( v < SILENT ) {
            if( playing ) {
                node.pause();
                playing = false;
            }
            return;
        }
        if( node == null && !failed ) {
            node = sounds.loadAudio(assetPath, false);
            failed = node == null;
            if( node != null ) {
                node.setLooping(true);
            }
        }
        if( node == null ) {
            return;
        }
        node.setVolume((float)v);
        // play is called only on the change from silent to audible, not on every frame.
        if( !playing ) {
            node.play();
            playing = true;
        }
    }

    public void stop() {
        if( node != null ) {
            node.stop();
        }
        playing = false;
    }
}
