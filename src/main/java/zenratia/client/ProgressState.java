/*
 * Shows a modal progress popup, holding a tracker view and an optional splash image, while one or
 * more callers report that work is under way. Callers register with openView and unregister with
 * releaseView, and the popup stays enabled while any requester remains. The public mutators can be
 * called from any thread: runOnRender runs them at once on the render thread recorded in
 * initialize, or queues them to the application otherwise. The splash path goes through a
 * versioned holder and is applied in update.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.progress.view.TrackerView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles displaying progress to the user so that
 *  they can tell applications are not hung.
 *
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    private Container progressWindow;
    private Label splashLabel;
    private TrackerView trackerView;
    private VersionedHolder<String> splash;
    private VersionedReference<String> splashRef;
    /**
     * Half-transparent black backdrop drawn behind the modal popup.
     */
    private ColorRGBA background = new ColorRGBA(0,0,0,0.5f);

    private Thread renderThread;
    /**
     * A set, so opening twice with one requester counts once and a single release removes it; e.g.
     * A and B open, A releases, and the popup stays up until B releases.
     */
    private Set<Object> requesters = new HashSet<>();

    public ProgressState() {
        // Starts disabled so nothing appears until the first openView.
        setEnabled(false);
    }

    public void openView( Object requester ) {
        openView(requester, null);
    }

    public void openView( Object requester, String text ) {
        runOnRender(()->{
            requesters.add(requester);
            setText(text);
            setEnabled(true);
        });
    }

    public void releaseView( Object requester ) {
        runOnRender(()->{
            requesters.remove(requester);
            setEnabled(!requesters.isEmpty());
        });
    }

    public void setText( String text ) {
        runOnRender(()->{
            trackerView.setDefaultText(text);
        });
    }

    public void setSplash( String splash ) {
        runOnRender(()->{
            this.splash.updateObject(splash);
        });
    }

    public boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    protected void runOnRender( Runnable r ) {
        // Before initialize runs renderThread is null, so every call is queued rather than run
        // inline.
        if( isRenderThread() ) {
            r.run();
        } else {
            getApplication().enqueue(r);
        }
    }

    public void setMainThreadFilter( Predicate<Thread> filter ) {
        // Not routed through runOnRender and uses trackerView, which is created in initialize, so
        // call this only after the state is initialized.
        trackerView.setMainThreadFilter(filter);
    }

    @Override
    protected void initialize( Application app ) {
        renderThread = Thread.currentThread();

        splash = new VersionedHolder<>(null);
        // update polls this reference to notice when setSplash, possibly called from another
        // thread, changes the value.
        splashRef = splash.createReference();

        progressWindow = new Container(new BorderLayout(), new ElementId("popup"));
        progressWindow.setLocalScale(1.5f);

        splashLabel = new Label("");
        splashLabel.setFontSize(1);
        splashLabel.setText(null);
        splashLabel.setInsets(new Insets3f(5, 5, -5, 5));
        splashLabel.setBackground(new QuadBackgroundComponent(ColorRGBA.Red));

        trackerView = progressWindow.addChild(new TrackerView(), BorderLayout.Position.South);
        trackerView.setExpandOnly(false);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(progressWindow);
        GuiGlobals.getInstance().getPopupState().showModalPopup(progressWindow, background);
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getPopupState().closePopup(progressWindow);
    }

    @Override
    public void update( float tpf ) {
        if( splashRef.update() ) {
            String s = splash.getObject();
            // A null path removes the splash label; any other value is loaded as an icon image and
            // the label is added back to the window.
            if( s == null ) {
                splashLabel.setIcon(null);
                progressWindow.removeChild(splashLabel);
            } else {
                IconComponent icon = new IconComponent(s);
                icon.setVAlignment(VAlignment.Center);
                icon.setHAlignment(HAlignment.Center);
                splashLabel.setIcon(icon);
                progressWindow.addChild(splashLabel);
            }
        }

        // Re-centred each frame, since adding or removing the splash changes the window's size.
        getState(GuiState.class).center(progressWindow);
    }
}
