/*
 * Describes a sound an object plays: its asset name as a string-table id, with volume, looping and
 * start time; create interns the name and getSoundName resolves it through the same EntityData.
 */
package zenratia.es;

import com.simsilica.es.EntityData;

/**
 * A sound an object plays: asset name (string-table id), volume, looping and the start
 * time in nanoseconds.
 */
public class SoundInfo extends ValueComponent {

    private int soundId;
    private double volume;
    private boolean looping;
    private long startTime;

    protected SoundInfo() { // for serialization
    }

    public SoundInfo( int soundId, double volume, boolean looping, long startTime ) {
        this.soundId = soundId;
        this.volume = volume;
        this.looping = looping;
        this.startTime = startTime;
    }

    /**
     * Passing true adds the sound name to the string table when it has no id, so the stored int
     * can be resolved later.
     */
    public static SoundInfo create( String soundName, double volume, boolean looping, long startTime, EntityData ed ) {
        return new SoundInfo(ed.getStrings().getStringId(soundName, true), volume, looping, startTime);
    }

    public String getSoundName( EntityData ed ) {
        return ed.getStrings().getString(soundId);
    }

    public double getVolume() {
        return volume;
    }

    public boolean isLooping() {
        return looping;
    }

    public long getStartTime() {
        return startTime;
    }
}
