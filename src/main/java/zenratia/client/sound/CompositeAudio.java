package zenratia.client.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 *  A group of ambient sounds sharing a volume factor: each child's volume is
 *  multiplied by this group's supplied volume (negative values count as 0).
 */
public class CompositeAudio {

    private final Supplier<Double> volume;
    private final List<CompositeAudio> groups = new ArrayList<>();
    private final List<DynamicAudio> sounds = new ArrayList<>();

    public CompositeAudio( Supplier<Double> volume ) {
        this.volume = volume;
    }

    /**
     * Returns the child it was given, so a group or sound can be created, added and kept in one
     * expression.
     */
    public CompositeAudio addChild( CompositeAudio child ) {
        groups.add(child);
        return child;
    }

    public DynamicAudio addChild( DynamicAudio child ) {
        sounds.add(child);
        return child;
    }

    /**
     *  Updates the children with the parent's volume times this group's volume.
     */
    public void update( double parentVolume ) {
        // A null or negative group volume silences the whole subtree. For example, parent 0.8
        // times group 0.5 passes 0.4 to every child.
        double v = parentVolume * DynamicAudio.clamp(volume.get());
        for( CompositeAudio group : groups ) {
            group.update(v);
        }
        for( DynamicAudio sound : sounds ) {
            sound.update(v);
        }
    }

    /**
     * Children stay in the lists, so a later update with an audible volume starts them again.
     */
    public void stop() {
        for( CompositeAudio group : groups ) {
            group.stop();
        }
        for( DynamicAudio sound : sounds ) {
            sound.stop();
        }
    }
}
