/*
 * Builds the modal settings window, with tabs for controls, sound, user-interface text, rendering
 * post-processing and debug, and keeps the chosen values in the saved configuration. initialize
 * creates the widgets, seeds them from ZenratiaConfig startup settings, and registers a
 * SettingsUpdater for each sound widget's model. onEnable shows the window as a modal popup, and
 * onDisable removes it. Each frame, update polls versioned references: a tab or rollup change
 * moves the window back into place, and a changed setting is written into the startup settings and
 * saved. The UI-text toggles go through the global blackboard, where SettingsListener copies
 * "settings." keys into the startup settings and flags a save.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.CheckboxModel;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RollupPanel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.BlackboardListener;
import com.simsilica.state.BlackboardState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    private Container window;
    private TabbedPanel tabs;
    private BlackboardState blackboard;
    /**
     * Registered on the global blackboard in initialize and removed again in cleanup, so its
     * lifetime matches this state's.
     */
    private SettingsListener settingsListener = new SettingsListener();
    private ZenratiaConfig config;
    private Container rendering;
    /**
     * Stays null until initialize runs; getDebugPanel hands it out so other code can add its own
     * debug widgets to the last tab.
     */
    private Container debugPanel;

    /**
     * Starts true, so the window is centered until setCentered(false) switches it to the top-left
     * placement in resetPosition.
     */
    private boolean centered = true;

    /**
     * Polled in update; a new tab selection usually changes the window's size, which is why it
     * triggers a reposition.
     */
    private VersionedReference<TabbedPanel.Tab> currentTabRef;

    /**
     * Backs the "Invert Y" property. Each setObject bumps the holder's version, so references from
     * createInvertYRef report the change on their next update.
     */
    private VersionedHolder<Boolean> invertY = new VersionedHolder<Boolean>(Boolean.FALSE);
    /**
     * The widgets below are created in initialize. The create*Reference methods dereference them,
     * so those methods only work after this state has initialized.
     */
    private Checkbox mute;
    private Slider music;
    private Slider effects;
    private Slider ambient;

    private UserInterfaceSettings uiSettings = new UserInterfaceSettings();

    /**
     * Polled once per frame by update. Entries are added in initialize for the sound settings and
     * can also be added or removed from outside.
     */
    private List<SettingsUpdater> updaters = new ArrayList<>();
    /**
     * Set by SettingsListener when a "settings." blackboard value changes; update saves the config
     * and then clears it.
     */
    private boolean saveSettings;


    public GameSettingsState() {
        // Starts disabled so the window only appears once something enables this state; onEnable
        // then shows it.
        setEnabled(false);
    }

    public void setCentered( boolean centered ) {
        // Returns early when the value is unchanged, so the window is only repositioned on a real
        // change.
        if( this.centered == centered )
            return;
        this.centered = centered;
        resetPosition();
    }

    public boolean isCentered() {
        return centered;
    }

    public Container getDebugPanel() {
        return debugPanel;
    }

    public void setInvertY( boolean invert ) {
        // Together with getInvertY this forms the bean property "invertY" that the Controls
        // PropertyPanel reads and writes.
        this.invertY.setObject(invert);
    }

    public boolean getInvertY() {
        return this.invertY.getObject();
    }

    public VersionedReference<Boolean> createInvertYRef() {
        return this.invertY.createReference();
    }

    public VersionedReference<Boolean> createMuteReference() {
        return mute.getModel().createReference();
    }

    public VersionedReference<Double> createMusicVolumeReference() {
        return music.getModel().createReference();
    }

    public VersionedReference<Double> createEffectsVolumeReference() {
        return effects.getModel().createReference();
    }

    public VersionedReference<Double> createAmbientVolumeReference() {
        return ambient.getModel().createReference();
    }

    public void addSettingsUpdater( String settingName, VersionedReference<? extends Object> ref ) {
        // Duplicate names are allowed, and each entry is polled separately in update.
        updaters.add( new SettingsUpdater(settingName, ref) );
    }

    public void removeSettingsUpdater( String settingName ) {
        // Walks the whole list with the iterator's remove, so every updater with a matching name
        // is dropped, not just the first.
        for( Iterator<SettingsUpdater> it = updaters.iterator(); it.hasNext(); ) {
            SettingsUpdater updater = it.next();
            if( updater.settingName.equals(settingName) )
                it.remove();
        }
    }

    /**
     * Runs through the close button's CallMethodAction, which looks the method up by its name
     * "back".
     */
    protected void back() {
        // If a game session state exists, it fires the return-to-game trigger on that state.
        // Otherwise this state disables itself, and onDisable then takes the window down.
        if( getState(GameSessionState.class) != null ) {
            getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
        } else {
            setEnabled(false);
        }
    }

    @Override
    protected void initialize( Application app ) {

        // Requires the BlackboardState with id "global"; the true flag makes the lookup fail if
        // that state is not attached.
        this.blackboard = getState("global", BlackboardState.class, true);
        blackboard.addBlackboardListener( settingsListener );

        this.config = ZenratiaConfig.getInstance();

        this.window = new Container(new ElementId("window"));

        this.tabs = window.addChild(new TabbedPanel());
        // Created right after the tab panel so update can detect later tab switches.
        currentTabRef = tabs.getSelectionModel().createReference();

        // Add the close button
        window.addChild(new ActionButton(new CallMethodAction(this, "back")));

        PropertyPanel props = tabs.addTab("Controls", new PropertyPanel( null ));
        // Binds to this object's getInvertY/setInvertY pair through the property name "invertY".
        props.addBooleanProperty("Invert Y", this, "invertY");

        // Sound tab edit box
        Container sound = tabs.addTab("Sound", new Container());
        this.mute = sound.addChild(new Checkbox("Mute"));
        // Restores the saved mute flag (default false). The updater registered next writes any
        // later change back under the same key.
        Boolean allMuted = config.getStartupSetting("SoundState.muted", false);
        mute.setChecked(allMuted);
        addSettingsUpdater( "SoundState.muted", mute.getModel().createReference() );

        sound.addChild(new Label("Volume:"));
        // Laid out as rows of labels, each with its slider added at column 1, so every slider sits
        // beside its label and the last column takes the extra width.
        Container volumes = sound.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));

        volumes.addChild(new Label("Music:"));
        // Saved volume, or 50 if none; the slider's model clamps to the 0 to 100 range given next.
        double musicVolume = config.getStartupSetting("SoundState.musicVolume", 50.0);
        this.music = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, musicVolume)), 1);
        addSettingsUpdater( "SoundState.musicVolume", music.getModel().createReference() );
        
        volumes.addChild(new Label("Effects:"));
        double effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75.0);
        this.effects = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, effectsVolume)), 1);
        addSettingsUpdater( "SoundState.effectsVolume", effects.getModel().createReference() );
        
        volumes.addChild(new Label("Ambient:"));
        double ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75.0);
        this.ambient = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, ambientVolume)), 1);
        addSettingsUpdater( "SoundState.ambientVolume", ambient.getModel().createReference() );

        Container uiPanel = tabs.addTab("User Interface", new Container());
        uiPanel.addChild(new Label("Object Text:"));
        props = uiPanel.addChild(new PropertyPanel( null ));
        // Each property maps to a getter/setter pair on uiSettings, so a toggle here becomes a
        // blackboard update under a "settings." key.
        props.addBooleanProperty("Show Player Names", uiSettings, "playerNamesEnabled");
        props.addBooleanProperty("Show Character Names", uiSettings, "characterNamesEnabled");
        props.addBooleanProperty("Show Status Text", uiSettings, "statusTextEnabled");
        props.addBooleanProperty("Show Debug Text", uiSettings, "debugTextEnabled");
        props.addBooleanProperty("Show Object Names", uiSettings, "objectNamesEnabled");

        this.rendering = tabs.addTab("Rendering", new Container());

        // Post processing tab
        rendering.addChild(new Label("Post Processing:"));
        props = rendering.addChild(new PropertyPanel( null ));
        // Fails if PostProcessingState is not attached. Its enabled flag is restored from the
        // startup setting, default true, before the checkbox is bound to it.
        PostProcessingState post = getState(PostProcessingState.class, true);
        post.setEnabled(config.getStartupSetting("PostProcessingState.enabled", true));

        props.addBooleanProperty("Enabled", post, "enabled");

        props = new PropertyPanel( null );
        RollupPanel rollup = rendering.addChild(new RollupPanel( "Bloom", props, null ));
        // Each filter rollup starts closed and joins postProcGroup, so opening one rollup closes
        // any other open one.
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getBloomFilter(), "enabled");
        // The float properties give minimum, maximum and step; for example, intensity moves from 0
        // to 5 in steps of 0.1.
        props.addFloatProperty("Intensity", post.getBloomFilter(), "bloomIntensity", 0, 5, 0.1f);
        props.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5, 0.1f);
        props.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", 0.1f, 20, 0.1f);
        props.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1, 0.1f);
        props.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10, 0.1f);

        props = new PropertyPanel( null );
        rollup = rendering.addChild(new RollupPanel( "Underwater", props, null ));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getUnderwaterFilter(), "enabled");
        props.addFloatProperty("Blur Distance", post.getUnderwaterFilter(), "blurDistance", 0, 1024, 1f);
        props.addFloatProperty("Blur Scale", post.getUnderwaterFilter(), "blurScale", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getUnderwaterFilter(), "debugUnfocus");
        props.addFloatProperty("Attenuation Distance", post.getUnderwaterFilter(), "attenuationDistance", 0, 1024, 1f);
        props.addBooleanProperty("Debug Brightness", post.getUnderwaterFilter(), "debugBrightness");
        props.addBooleanProperty("Debug Attenuation", post.getUnderwaterFilter(), "debugAttenuation");

        props = new PropertyPanel( null );
        rollup = rendering.addChild(new RollupPanel( "Depth of Field", props, null ));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getDepthOfFieldFilter(), "enabled");
        props.addFloatProperty("Focus Distance", post.getDepthOfFieldFilter(), "focusDistance", 0, 1024, 1f);
        props.addFloatProperty("Focus Range", post.getDepthOfFieldFilter(), "focusRange", 0, 1024, 1f);
        props.addFloatProperty("Blur Scale", post.getDepthOfFieldFilter(), "blurScale", 0, 5, 0.1f);
        props.addFloatProperty("Blur Threshold", post.getDepthOfFieldFilter(), "blurThreshold", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getDepthOfFieldFilter(), "debugUnfocus");

        props = new PropertyPanel( null );
        rollup = rendering.addChild(new RollupPanel( "Radial Blur", props, null ));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getRadialBlurFilter(), "enabled");
        props.addFloatProperty("Sample Strength", post.getRadialBlurFilter(), "sampleStrength", 0, 5, 0.1f);
        props.addFloatProperty("Sample Distance", post.getRadialBlurFilter(), "sampleDistance", 0, 5, 0.1f);

        // Save for later... we might add to it later via other app states
        this.debugPanel = tabs.addTab("Debug", new Container());

    }

    @Override
    protected void cleanup( Application app ) {
        // Detaches the listener so the blackboard holds no reference to this state once it is
        // cleaned up.
        blackboard.removeBlackboardListener( settingsListener );
    }

    @Override
    protected void onEnable() {

        // Defer the modal showing until the next frame
        getApplication().enqueue( ()->{
            // Runs on a later frame through the application queue. It positions the window first
            // and then shows it modally over a backdrop with alpha 0.01, which is almost
            // invisible.
            resetPosition();
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0, 0.01f) );
        });

    }

    @Override
    public void update( float tpf ) {

        // A tab switch and a rollup open or close are checked separately, but either one leads to
        // a single reposition.
        boolean changed = false;

        if( currentTabRef.update() )
            changed = true;

        if( postProcGroup.update() )
            changed = true;

        if( changed ) {

            // If the page changed size then that suggests the window should reposition
            resetPosition();
        }

        boolean settingsChanged = false;
        // Every updater is polled without stopping early, so each reference takes in its new
        // version this frame.
        for( SettingsUpdater updater : updaters ) {
            if( updater.update() )
                settingsChanged = true;
        }
        // Saves at most once per frame, even when several updaters changed and the blackboard
        // listener also raised the flag.
        if( settingsChanged || saveSettings ) {
            ZenratiaConfig.save();
            saveSettings = false;
        }
    }

    @Override
    protected void onDisable() {
        // Removing the window from its parent also takes it off the screen when this state is
        // disabled.
        window.removeFromParent();
    }

    protected void resetPosition() {

        log.info("resetPosition() centered:" + centered);

        if( centered ) {
            getState(GuiState.class).center(window);
        } else {
            // Resets the window position to make sure it isn't off
            // the screen
            float height = getState(GuiState.class).getGuiSize().y;
            // GUI y grows upward, so on a 720-pixel-high GUI this puts the window's top-left
            // corner at (20, 700), 20 pixels in from the left and top edges.
            window.setLocalTranslation(20, height - 20, 0);
        }
    }

    /**
     * Makes a set of checkbox models behave like radio buttons. The group allows at most one
     * checked model, but it also allows none.
     */
    private class RadioGroup {

        private Map<VersionedReference<Boolean>,CheckboxModel> models = new HashMap<>();
        /**
         * Registration order is kept so that, if several models switch on in the same frame, the
         * earliest registered one wins.
         */
        private List<VersionedReference<Boolean>> refs = new ArrayList<>();

        public void add( CheckboxModel model ) {
            VersionedReference<Boolean> ref = model.createReference();
            models.put(ref, model);
            refs.add(ref);
        }

        protected void makeExclusive( CheckboxModel model ) {
            // Unchecks every model except the given one. Those unchecks change the versions of
            // their references, so the next update reports a change but finds no newly checked
            // model.
            for( CheckboxModel m : models.values() ) {
                if( m == model )
                    continue;
                m.setChecked(false);
            }
        }

        /**
         * Example: the rollups are A, B and C, with A open. If the user opens C, then C's
         * reference reports true and becomes firstChanged, and makeExclusive closes A. The method
         * returns true whenever any reference changed, including a change to off.
         */
        public boolean update() {
            VersionedReference<Boolean> firstChanged = null;
            boolean changed = false;
            for( VersionedReference<Boolean> ref : refs ) {
                if( !ref.update() )
                    continue;
                changed = true;
                if( !ref.get() )
                    continue;

                if( firstChanged == null ) {
                    // This one just toggled on so that makes it the
                    // exclusive checkbox.
                    firstChanged = ref;
                }
            }
            if( firstChanged != null ) {
                makeExclusive(models.get(firstChanged));
            }
            return changed;
        }
    }


    /**
     * Initialized when this state is constructed, so it already exists when initialize adds the
     * rollup models.
     */
    private RadioGroup postProcGroup = new RadioGroup();

    /**
     * Reads the global blackboard. The supplier passed in reads the startup setting under the same
     * key with the given default.
     */
    public <T> T getSetting( String key, T defaultValue ) {
        return blackboard.get(key, ()->config.getStartupSetting(key, defaultValue) );
    }

    /**
     * Bean accessors behind the User Interface tab. Setters publish to the blackboard, and getters
     * read back through getSetting with per-key defaults.
     */
    protected class UserInterfaceSettings {

        public void setObjectNamesEnabled( boolean enabled ) {
            blackboard.update( "settings.objectNames.enabled", enabled );
        }

        public boolean getObjectNamesEnabled() {
            return getSetting("settings.objectNames.enabled", false);
        }

        public void setCharacterNamesEnabled( boolean enabled ) {
            blackboard.update( "settings.characterNames.enabled", enabled );
        }

        public boolean getCharacterNamesEnabled() {
            return getSetting("settings.characterNames.enabled", true);
        }

        public void setPlayerNamesEnabled( boolean enabled ) {
            blackboard.update( "settings.playerNames.enabled", enabled );
        }

        public boolean getPlayerNamesEnabled() {
            return getSetting("settings.playerNames.enabled", true);
        }

        public void setStatusTextEnabled( boolean enabled ) {
            blackboard.update( "settings.statusText.enabled", enabled );
        }

        public boolean getStatusTextEnabled() {
            return getSetting("settings.statusText.enabled", true);
        }

        public void setDebugTextEnabled( boolean enabled ) {
            blackboard.update( "settings.debugText.enabled", enabled );
        }

        public boolean getDebugTextEnabled() {
            return getSetting("settings.debugText.enabled", false);
        }
    }

    private class SettingsListener implements BlackboardListener {

        @Override
        public void valueSet( String id, Class type, Object value ) {

            // See if it is a settings-related value.
            if( !id.startsWith("settings.") )
                return;

            // Just store it into the startup settings
            config.getStartupSettings().put(id, value);
            // The actual save is deferred to update, which writes the config on the next frame.
            saveSettings = true;
        }

    }

    /**
     * Copies a single reference's value into the startup settings whenever that reference has a
     * new version. It leaves saving to its caller.
     */
    public static class SettingsUpdater {

        private VersionedReference<? extends Object> ref;
        private String settingName;

        public SettingsUpdater( String settingName, VersionedReference<? extends Object> ref ) {
            this.settingName = settingName;
            this.ref = ref;
        }

        public boolean update() {
            // Returns true only on the frame the reference changes, and the caller uses that to
            // decide whether to save.
            if( ref.update() ) {
                log.info( "Setting:" + settingName + " changed to:" + ref.get() );
                ZenratiaConfig.getInstance().getStartupSettings()
                        .put(settingName, ref.get());
                return true;
            }
            return false;
        }
    }

}
