package zenratia.client.sound;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SoundStateTest {

    @Test
    public void musicFadesInOverItsTimeAndIsDroppedOnceFadedOut() {
        SoundState.Playing<String> p = new SoundState.Playing<>("Loading Music", 0);
        p.fadeIn(1);
        // update returns true while the sound is kept, and fade rises by elapsed/time, here 0.5/1.
        assertTrue(p.update(0.5f));
        assertEquals(0.5, p.fade, 1e-6);
        assertTrue(p.update(1f));
        assertEquals(1, p.fade, 1e-6);

        // stopAll(5): still audible while fading, no longer counted as playing
        p.fadeOut(5);
        assertTrue(p.isStopping());
        // Fading out over 5 lowers the fade by 0.2 per unit of time, so 1 - 2.5/5 = 0.5.
        assertTrue(p.update(2.5f));
        assertEquals(0.5, p.fade, 1e-6);
        // Asked to play again while fading out: it fades back in from where it is
        p.fadeIn(1);
        assertFalse(p.isStopping());
        assertTrue(p.update(0.25f));
        assertEquals(0.75, p.fade, 1e-6);

        p.fadeOut(0);
        // A zero fade-out time silences it at once, so update returns false and the sound is
        // dropped.
        assertFalse(p.update(0.01f));
    }

    @Test
    public void negativeScheduledVolumesCountAsSilence() {
        // Unclamped, two negative volumes multiply into a positive one and the sound would load
        // its asset through the sound state, which is missing here
        CompositeAudio night = new CompositeAudio(() -> -1.0);
        night.addChild(new DynamicAudio(null, "Sounds/Ambient/wind-low.ogg", () -> -2.0));
        assertDoesNotThrow(() -> night.update(1));
    }
}
