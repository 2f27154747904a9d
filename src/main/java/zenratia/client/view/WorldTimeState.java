/*
 * Keeps the client's WorldTime advancing with the network clock each frame and exposes it as a
 * WorldTimeSource. On initialize it takes the WorldTime from the game systems and applies a
 * WorldAge base offset found in those systems or on the world entity. In a single-player host it
 * also grabs the host's WorldTime so that offset edits can be copied back to it. In single-player
 * sessions it builds a debug window whose spinners edit year, month, day, hour and minute. update
 * applies spinner edits first, then advances real time unless paused and writes the result back to
 * the spinners.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.state.GameSystemsState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.net.AccountSession;
import zenratia.world.WorldTime;
import zenratia.world.WorldTimeSource;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldTimeState extends BaseAppState implements WorldTimeSource {

    static Logger log = LoggerFactory.getLogger(WorldTimeState.class);

    private TimeState timeState;
    private EntityData ed;
    private WorldTime worldTime;
    /**
     * Set only when a single-player host is found; while null, baseOffsetChanged does nothing.
     */
    private WorldTime hostWorldTime;
    private boolean paused;
    /**
     * Clock reading from timeState taken when pausing; on resume it gives the length of the pause.
     */
    private long pauseTime;

    // Quick and dirty debug window
    private Container window;
    private Action pauseAction;
    private Spinner<Double> year;
    private Spinner<Double> month;
    private Spinner<Double> day;
    private Spinner<Double> hour;
    private Spinner<Double> minute;

    /**
     * Each reference's update() returns true once per model change, which is how update detects a
     * spinner edit.
     */
    private VersionedReference<Double> yearRef;
    private VersionedReference<Double> monthRef;
    private VersionedReference<Double> dayRef;
    private VersionedReference<Double> hourRef;
    private VersionedReference<Double> minuteRef;

    public long getSimTime() {
        return worldTime.getRealTimeNanos();
    }

    public double getGameTime() {
        return worldTime.getGameTime();
    }

    @Override
    public WorldTime getWorldTime() {
        // Callers get the result of clone(), while getWorldTimeSource hands out the live instance
        // that update keeps advancing.
        return worldTime.clone();
    }

    @Override
    public WorldTime getWorldTimeSource() {
        return worldTime;
    }

    @Override
    protected void initialize(Application app) {
        // Passing true makes getState throw if the state is absent, so these states are required;
        // the HostedGameState lookup below has no flag and may return null.
        this.timeState = getState(TimeState.class, true);
        this.ed = getState(ConnectionState.class, true).getEntityData();

        // Right now we pull this from the current game systems
        this.worldTime = getState(GameSystemsState.class, true).get(WorldTime.class);

        HostedGameState host = getState(HostedGameState.class);
        if (host != null && host.isSinglePlayer()) {
            // we also need to write back to the master
            hostWorldTime = host.getSystems().get(WorldTime.class);
            log.info("Found host worldTime:" + hostWorldTime);
        }

        // Pull the world time from the world
        // We can locate it in the systems or from the world entity
        WorldAge offset = getState(GameSystemsState.class, true).get(WorldAge.class);
        // Falls back to the WorldAge component on the account's world entity when the systems have
        // none; if both are missing the offset is left as is.
        if (offset == null) {
            AccountSession accountSession = getState(ConnectionState.class, true).getService(AccountSession.class);
            EntityId worldEntity = accountSession.getWorldEntity();
            offset = ed.getComponent(worldEntity, WorldAge.class);
        }
        if (offset != null) {
            log.info("Setting base offset to:" + offset.getAge());
            worldTime.setBaseOffset(offset.getAge());
        } else {
            log.warn("No offset time found.");
        }

        if (getState(GameSessionState.class).isSinglePlayer()) {
            createSettingsWindow();
        }
    }

    protected void createSettingsWindow() {
        this.window = new Container(new ElementId("window"));
        window.addChild(new Label("Time Debug", new ElementId("title.label")));

        Container props = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        props.addChild(new Label("", new ElementId("time.label")));
        // CallMethodAction invokes togglePause by name, so renaming that method silently breaks
        // the button.
        this.pauseAction = new CallMethodAction("Pause", this, "togglePause");
        props.addChild(new ActionButton(pauseAction), 1);

        props.addChild(new Label("Year", new ElementId("time.label")));
        // The ranges are year 1..2000, month 0..13, day 0..29, hour -1..24 and minute -1..60;
        // month and day are shown 1-based while WorldTime takes them 0-based.
        this.year = props.addChild(createSpinner(1, 2000, 1), 1);
        this.yearRef = year.getModel().createReference();

        props.addChild(new Label("Month", new ElementId("time.label")));
        this.month = props.addChild(createSpinner(0, 13, 1), 1);
        this.monthRef = month.getModel().createReference();

        props.addChild(new Label("Day", new ElementId("time.label")));
        this.day = props.addChild(createSpinner(0, 29, 1), 1);
        this.dayRef = day.getModel().createReference();

        props.addChild(new Label("Hour", new ElementId("time.label")));
        this.hour = props.addChild(createSpinner(-1, 24, 1), 1);
        this.hourRef = hour.getModel().createReference();

        props.addChild(new Label("Min.", new ElementId("time.label")));
        this.minute = props.addChild(createSpinner(-1, 60, 1), 1);
        this.minuteRef = minute.getModel().createReference();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // The delegate is removed in cleanup under the same window != null condition, so it is
        // registered and unregistered only in single-player.
        inputMapper.addDelegate(MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug");
    }

    public void toggleTimeDebug() {
        log.info("toggleTimeDebug()");
        // No parent means the window is not showing. Example: a 1280-wide GUI and a 300x200
        // preferred size give translation (980, 200, 0), placing the window's top-right corner at
        // the GUI's top-right.
        if (window.getParent() == null) {
            // Attach it to the GUI at preferred size
            Vector3f pref = window.getPreferredSize();
            Vector2f guiSize = getState(GuiState.class).getGuiSize();
            window.setLocalTranslation(guiSize.x - pref.x, pref.y, 0);
            GuiGlobals.getInstance().getPopupState().showPopup(window);
            getState(GameSessionState.class).openMiscPopup(window);
        } else {
            // Closing goes through GameSessionState, which was handed the window when it was
            // opened.
            getState(GameSessionState.class).closeMiscPopup();
        }
    }

    protected void togglePause() {
        log.info("togglePause()");
        if (paused) {
            // Unpause
            log.info("Resuming time...");
            paused = false;
            // Paused duration is subtracted from the base offset. Example: paused at 1000 and
            // resumed at 1500 gives 500, so a base offset of 10000 becomes 9500.
            long offset = timeState.getTime() - pauseTime;
            offset = worldTime.getBaseOffset() - offset;
            worldTime.setBaseOffset(offset);
            pauseAction.setName("Pause");
        } else {
            log.info("Pausing time...");
            paused = true;
            pauseTime = timeState.getTime();
            pauseAction.setName("Resume");
        }
    }

    @Override
    protected void cleanup(Application app) {
        // Clean up the ui if necessary
        if (window != null) {
            InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            inputMapper.removeDelegate(MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug");
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    public void update(float tpf) {

        // Check the fields to see if anything changed
        if (window != null) {
            // The setters below can change the base offset, so comparing before and after catches
            // any edit and forwards it to the host.
            long before = worldTime.getBaseOffset();
            if (yearRef.update()) {
                log.info("year has changed");
                worldTime.setYear((int) ((double)yearRef.get()));
            }
            if (monthRef.update()) {
                log.info("month has changed");
                // Spinner month is 1-based; subtracting 1 gives WorldTime's 0-based month, and the
                // day below works the same way.
                worldTime.setMonth((int) ((double)monthRef.get()) - 1);
            }
            if (dayRef.update()) {
                log.info("day has changed");
                worldTime.setDay((int) ((double)dayRef.get()) - 1);
            }
            if (hourRef.update()) {
                log.info("hour has changed");
                worldTime.setHour((int) ((double)hourRef.get()));
            }
            if (minuteRef.update()) {
                log.info("minute has changed");
                worldTime.setMinute((int) ((double)minuteRef.get()));
            }
            long after = worldTime.getBaseOffset();
            if (after != before) {
                baseOffsetChanged(before, after);
            }
        }

        // Update the world time from the time source if necessary
        if (!paused) {
            worldTime.setRealTimeNanos(timeState.getTime());
            if (window != null) {
                // Runs after the edits have been applied, so the refresh cannot overwrite a change
                // the user just made.
                updateFields(worldTime);
            }
        }

    }

    protected void updateFields(WorldTime time) {
        year.setValue((double)time.getYear());
        month.setValue((double)time.getMonth()+1);
        day.setValue((double)time.getDay()+1);
        hour.setValue((double)time.getHour());
        minute.setValue((double)time.getMinute());

        // Update the parts of the references so they don't overwrite
        // that which we just changed as they'd otherwise be out of sync.
        yearRef.update();
        // Consuming the version bump from setValue keeps the next update from treating this
        // refresh as a user edit.
        monthRef.update();
        dayRef.update();
        hourRef.update();
        minuteRef.update();
    }

    /**
     * Adds the delta rather than copying the value, so the host keeps its own offset. Example:
     * before 100, after 160 and host 40 give a host offset of 100.
     */
    protected void baseOffsetChanged(long before, long after) {
        if (hostWorldTime != null) {
            long base = hostWorldTime.getBaseOffset();
            base += after - before;
            hostWorldTime.setBaseOffset(base);
        }
    }

    protected Spinner<Double> createSpinner(int min, int max, int step) {
        SequenceModel<Double> model
                = SequenceModels.rangedSequence(new DefaultRangedValueModel(min, max, 0), step, 1);
        int digits = 2;
        // A span above 100 values gets four digits. Example: year spans 2000 values and uses
        // "%04.0f"; minute spans 62 and uses "%02.0f", showing 5 as "05".
        if ((max - min) + 1 > 100) {
            digits = 4;
        }
        String format = "%0" + digits + ".0f";
        DefaultValueRenderer<Double> renderer
                = ValueRenderers.formattedRenderer(format, "error");
        Spinner<Double> result = new Spinner<Double>(model, renderer);
        // The editor uses the same format as the renderer, so typed values are read in the same
        // form as they are displayed.
        result.setValueEditor(ValueEditors.doubleEditor(format));
        return result;
    }
}
