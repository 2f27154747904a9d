package zenratia.client.ui;

import java.util.ArrayList;
import java.util.List;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;

import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;

/**
 *  Shows timed text blurbs over the screen.  Each credit is shown from its start to
 *  its end time (seconds since the state was enabled), fading in and out, centered
 *  on a point given as fractions of the screen size.
 */
public class CreditsState extends BaseAppState {

    /** Seconds a credit takes to fade in and to fade out (at most a quarter of its time). */
    public static final double FADE_TIME = 1.0;

    private final List<Credit> credits = new ArrayList<>();
    /**
     * Seconds since the state was last enabled.
     */
    private double time;

    public CreditsState() {
    }

    /**
     *  Adds a credit shown from 'start' to 'end' seconds, centered at (x * screen width,
     *  y * screen height) with y measured up from the bottom.
     */
    public void addCredit( String text, double start, double end, double x, double y ) {
        credits.add(new Credit(text, start, end, x, y));
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Re-enabling replays all credits from the beginning.
        time = 0;
    }

    @Override
    protected void onDisable() {
        // update no longer runs while disabled, so every label is removed here to keep none on
        // screen.
        for( Credit c : credits ) {
            c.setShown(false);
        }
    }

    @Override
    public void update( float tpf ) {
        time += tpf;
        for( Credit c : credits ) {
            c.update(time);
        }
    }

    private class Credit {
        private final double start;
        private final double end;
        private final double x;
        private final double y;
        private final Label label;

        public Credit( String text, double start, double end, double x, double y ) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
            this.label = new Label(text, new ElementId("credits.label"));
        }

        public void update( double t ) {
            // Both ends are inclusive. A credit whose end is before its start is never shown.
            if( t < start || t > end ) {
                setShown(false);
                return;
            }
            // For example, a 10-second credit fades over 1 second, and a 2-second credit over 0.5
            // seconds. Alpha rises from 0 at start and falls to 0 at end.
            double fade = Math.min(FADE_TIME, (end - start) * 0.25);
            double alpha = 1;
            // A zero-length credit has no fade and shows at full alpha.
            if( fade > 0 ) {
                alpha = Math.min(1, Math.min(t - start, end - t) / fade);
            }
            label.setAlpha((float)alpha);
            setShown(true);
        }

        public void setShown( boolean shown ) {
            if( !shown ) {
                label.removeFromParent();
                return;
            }
            // The label is attached only once. Position is recomputed on every call because the
            // screen and label sizes can change.
            if( label.getParent() == null ) {
                GuiGlobals.getInstance().getPopupState().getGuiNode().attachChild(label);
            }
            Vector2f gui = GuiGlobals.getInstance().getPopupState().getGuiSize();
            Vector3f size = label.getPreferredSize();
            // Lemur labels hang down from their origin, so adding half the height centers the
            // label on y. z 100 puts it in front of lower-z GUI elements.
            label.setLocalTranslation((float)(gui.x * x - size.x * 0.5),
                                      (float)(gui.y * y + size.y * 0.5), 100);
        }
    }
}
