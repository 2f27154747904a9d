/*
 * Launches the Zenratia client on jME. main reads thread-pool sizes and the joystick and audio
 * options from ZenratiaConfig, builds the AppSettings, and starts a Main instance. The constructor
 * attaches all the client's app states in one array, including three worker JobStates sized from
 * those pool values. initialize puts in a do-nothing audio renderer when none exists.
 * simpleInitApp then sets up input mappings, Lemur GUI globals and styles.
 */
package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.io.File;

import zenratia.SystemInfo;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * These defaults apply only when the config has no value; main overwrites them before the app
     * is constructed.
     */
    private static int regularPoolSize = 4;
    private static int priorityPoolSize = 4;
    private static int backgroundPoolSize = 2;

    public static void main( String... args ) throws Exception {
        // Hookup the simple log adapter
        LogAdapter.initialize();

        // Thread pool sizes for the shared worker job states
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        // This has to run before new Main(), because the constructor passes these static fields to
        // the JobStates.
        regularPoolSize = config.getStartupSettingInt("PoolSize.Regular", regularPoolSize);
        priorityPoolSize = config.getStartupSettingInt("PoolSize.Priority", priorityPoolSize);
        backgroundPoolSize = config.getStartupSettingInt("PoolSize.Background", backgroundPoolSize);

        Main main = new Main();

        // The true argument fills in jME's default settings, and the calls below then override
        // some of them.
        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);

        // Lock the frame rate to the monitor refresh to smooth animation,
        // at the cost of some input latency.
        settings.setVSync(true);

        // Disable gamma correction.
        settings.setGammaCorrection(false);
        // Runs after the width, height, VSync and gamma values, so any settings stored under
        // "Zenratia" replace them. The title, joystick and audio values are set afterwards, so the
        // code's values win for those.
        settings.load("Zenratia");
        settings.setTitle("Zenratia");

        boolean enableJoysticks = config.getStartupSetting("joysticks.enabled", true);
        settings.setUseJoysticks(enableJoysticks);
        log.info("joysticks enabled:" + enableJoysticks);

        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");

        // Optionally switch off audio
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE );
        // If the config has no value, Boolean.FALSE is used, so unboxing here always gets a value
        // and audio stays on by default.
        if( disableAudio ) {
            // A null audio renderer in the settings leaves the application without audio.
            // initialize then supplies the null renderer.
            settings.setAudioRenderer( null );
        }
        log.info("audio renderer:" + settings.getAudioRenderer());

        main.setSettings(settings);
        main.start();
    }

    public Main() {
        // All states are attached at construction. GameSettingsState looks up the "global"
        // BlackboardState and PostProcessingState, so both have to stay in this list.
        super(new AppState[]{new StatsAppState(),
                             new DebugKeysAppState(),
                             new BasicProfilerState(false),
                             new ConfigurationState(),
                             new BlackboardState("global"),
                             new GuiState(),
                             new PerspectiveGuiState(),
                             new PostProcessingState(),
                             new OptionPanelState(),
                             new DebugHudState(),
                             new MemoryDebugState(),
                             new CommandConsoleState(),
                             new MessageState(),
                             new NetworkState(),
                             new MainMenuState(),
                             new GameSettingsState(),
                             new SoundState(),
                             new JobState( "regularWorkers", regularPoolSize, 1 ),
                             new JobState( "priorityWorkers", priorityPoolSize, 1 ),
                             new JobState( "backgroundWorkers", backgroundPoolSize, 1 ),
                             new ProgressState(),
                             // Fully qualified because this package has its
                             // own ProgressState.
                             new com.simsilica.mworld.view.ProgressState(),
                             new ScreenshotAppState("", System.currentTimeMillis()),
                             });
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after super.initialize has set up, or skipped, the real audio renderer, so the rest
        // of the app always gets a non-null renderer.
        if (audioRenderer == null) {
            initNullAudio();
        }
    }

    protected void initNullAudio() {
        // Use a do-nothing renderer when no audio renderer is available
        log.info("Need to initialize a null audio renderer...");
        audioRenderer = new NullAudioRenderer();
    }

    @Override
    public void simpleInitApp() {

        // Keep escape from exiting the app
        if( inputManager.hasMapping("SIMPLEAPP_Exit") ) {
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }

        // Write a system info dump
        SystemInfo.initialize(this.getContext()).write(new File("system-info.txt"));

        // The game keeps updating while the window is in the background, because of the
        // setPauseOnLostFocus(false) call.
        setPauseOnLostFocus( false );
        setDisplayFps(false);
        setDisplayStatView(false);
        // StatsAppState is attached in the constructor. Deleting its toggle mapping keeps the
        // hidden stats view from coming back through the built-in key; the F_JME_STATS delegate
        // below handles toggling instead.
        if( stateManager.getState(StatsAppState.class) != null) {
            // Make sure we can't use the key to re-enable it
            inputManager.deleteMapping(SimpleApplication.INPUT_MAPPING_HIDE_STATS);
        }

        // This has to come before every GuiGlobals.getInstance call, including the one on the next
        // line.
        GuiGlobals.initialize(this);
        GuiGlobals globals = GuiGlobals.getInstance();

        // UI keys
        MainGameFunctions.initializeDefaultMappings( globals.getInputMapper() );

        // Add the debug/profiling/jME3 stats toggle
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS, stateManager.getState(StatsAppState.class), "toggleStats");

        // Add a force-reset for the cursor
        globals.getInputMapper().addDelegate( MainGameFunctions.F_CURSOR_RESET, this, "forceToggleCursor" );

        // Load the game's UI styles and default to the "paper" style
        BaseStyles.loadStyleResources( "/Interface/zenratia-ui.groovy" );
        // Runs after loading the style resources so that the "paper" style exists when it is made
        // the default.
        globals.getStyles().setDefaultStyle("paper");

        // Let's modify the IDs used for the debug state panels a little
        Styles styles = GuiGlobals.getInstance().getStyles();
        // Turns the debug HUD container transparent, while its name and value labels get white
        // 12-point text on a half-transparent black background with no insets.
        Attributes attrs = styles.getSelector(DebugHudState.CONTAINER_ID, "paper");
        attrs.set("background", null);

        attrs = styles.getSelector(DebugHudState.NAME_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);
        attrs.set("insets", new Insets3f(0, 0, 0, 0));

        attrs = styles.getSelector(DebugHudState.VALUE_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
    }

    @Override
    public void simpleUpdate( float tpf ) {
    }

    /**
     * Called through the F_CURSOR_RESET delegate. It flips the cursor and Lemur's cursor events
     * together; for example, a visible cursor gets hidden and its events turned off, with the
     * second argument to setCursorEventsEnabled passed as true.
     */
    public void forceToggleCursor() {
        boolean enabled = getInputManager().isCursorVisible();
        getInputManager().setCursorVisible( !enabled );
        GuiGlobals.getInstance().setCursorEventsEnabled( !enabled, true );
    }

    /**
     * A RawInputListener that logs joystick axis and button events and ignores every other kind of
     * input.
     */
    public class TestJoystickEventListener implements RawInputListener {
	
        @Override
        public void beginInput() {
        }
		
        @Override
        public void endInput() {
        }
		
        @Override
        public void onJoyAxisEvent( JoyAxisEvent evt ) {
            log.info( "onJoyAxisEvent(" + evt + ")" );
        }
		
        @Override
        public void onJoyButtonEvent( JoyButtonEvent evt ) {
            // Logs the button, its index, the joystick index and whether the button is pressed or
            // released.
            log.info( "onJoyButtonEvent(button:" + evt.getButton() + ", buttonIndex:" + evt.getButtonIndex() + ", joyIndex:" + evt.getJoyIndex() + ", isPressed:" + evt.isPressed() + ")" );
        }
		
        @Override
        public void onKeyEvent( KeyInputEvent evt ) {
        }
		
        @Override
        public void onMouseButtonEvent( MouseButtonEvent evt ) {
        }
		
        @Override
        public void onMouseMotionEvent( MouseMotionEvent evt ) {
        }
		
        @Override
        public void onTouchEvent( TouchEvent evt ) {
        }
    }
}
