/*
 * Shows a modal dialog for naming a new world, choosing a fractal type and a numeric seed, with an
 * optional map preview. The state starts disabled; enabling it centers the window as a popup and
 * disabling it removes the window. Preview and create both read the fields, return silently when
 * one is empty or unparsable, and run the heavy work on a JobState worker whose update step puts
 * the result into the GUI. Creating holds a progress view, hands the new world to WorldListState
 * and closes the dialog.
 */
package zenratia.client;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Texture;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A popup dialog to create a new world.
 */
public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);

    private Container window;

    private TextField nameField;
    private Selector<String> fractalField;
    private TextField seedField;
    private Label preview;

    public CreateWorldState() {
        // Disabled until something enables it, so attaching the state does not pop the dialog up.
        setEnabled(false);
    }

    /**
     *  Called when the generate button is pressed.
     */
    protected void generate() {

        // Any missing field aborts quietly, leaving the dialog open for correction.
        String name = getName();
        if( name == null ) {
             return;
        }
        Long seed = getSeed();
        if( seed == null ) {
             return;
        }
        String fractal = getFractal();
        if( fractal == null ) {
             return;
        }

        // Create world info
        final WorldInfo info = getState( WorldListState.class, true )
                                    .getWorldLibrary()
                                    .createWorldInfo( name, fractal, seed );

        // Set up progress for it
        ProgressState progress = getState( ProgressState.class );
        // The view is keyed to this state; runOnUpdate releases it with the same owner once the
        // world is started.
        progress.openView( this, "Creating world..." );

        getState( JobState.class ).execute(new Job() {
                private WorldManager world;
                public void runOnWorker() {
                    // Runs on the worker; only runOnUpdate touches other states and the GUI.
                    world = WorldManager.createWorld( info );
                }
                @Override public double runOnUpdate() {
                    // Starting the world, closing the dialog and releasing progress all happen in
                    // the update step, after creation has finished.
                    getState( WorldListState.class ).startWorld( world );
                    setEnabled( false );
                    progress.releaseView( CreateWorldState.this );
                    return 1;
                }
            });
    }

    public void cancel() {
        setEnabled( false );
    }

    protected void preview() {

        final Long seed = getSeed();
        if( seed == null ) {
             return;
        }

        GuiState gui = getState( GuiState.class );
        // The size handed to createPreview follows the GUI scale: standard scale 1.5 and window
        // scale 1 give (int)(256 × 1.5) = 384, the preview label's preferred size.
        final float scale = gui.getStandardScale() * window.getLocalScale().x;
        preview.setText("Generating " + seed  + "...");
        getState( JobState.class ).execute(new Job() {
                private QuadBackgroundComponent map;
                public void runOnWorker() {
                    // The fractal is read here when the job runs on the worker, not when preview
                    // was pressed; an empty selection passes null.
                    map = WorldListState.createPreview( getFractal(), seed,
                                                       (int)(256 * scale), 65536);
                }
                @Override public double runOnUpdate() {
                    // The generated map becomes the label's icon and replaces the progress text.
                    preview.setIcon(map);
                    preview.setText(null);
                    return 1;
                }
            });
    }

    /**
     * Empty or null text yields null so callers treat the field as not filled in.
     */
    protected String getName() {
        String s = nameField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return( s );
    }

    protected Long getSeed() {
        String s = seedField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        // The field admits only numeric text, but a value beyond the long range, such as twenty
        // digits, is refused like an empty field.
        try {
            return( Long.parseLong(s) );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    protected String getFractal() {
        String s = fractalField.getSelectedItem();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return( s );
    }


    @Override
    protected void initialize( Application app ) {

        this.window = new Container( new ElementId("window") );
        window.addChild( new Label( "Create New World", new ElementId("window.title") ) );

        // A plain addChild of a label starts a new row, and constraint 1 places the field in
        // column 1 of that row; FillMode.Last gives spare width to that column.
        Container properties = window.addChild( new Container( new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last) ) );

        // Names admit only letters, digits, underscore, hyphen, dot and space; other typed
        // characters are filtered out.
        DocumentModel nameModel = new DocumentModelFilter( TextFilters.charFilter( Predicates.or( TextFilters.isLetterOrDigit(), TextFilters.isInChars('_','-','.',' ') ) ), null );
        properties.addChild( new Label( "Name:" ) );
        nameField = properties.addChild( new TextField( nameModel ), 1 );
        nameField.setInsets( new Insets3f( 2, 2, 2, 2 ) );

        VersionedList<String> fractalTypes = new VersionedList<String>( WorldFractalFactory.getFractalTypes() );
        properties.addChild( new Label( "Fractal:" ) );
        fractalField = properties.addChild( new Selector<String>( fractalTypes ), 1 );

        properties.addChild( new Label( "Seed:" ) );

        Container seedPanel = properties.addChild( new Container( new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.Even) ), 1 );
        // Cleared so the nested panel draws no background of its own inside the grid.
        seedPanel.setBackground(null);
        DocumentModel numeric = new DocumentModelFilter( TextFilters.numeric(), null );
        seedField = seedPanel.addChild( new TextField( numeric ) );
        seedField.setInsets( new Insets3f( 2, 2, 2, 2 ) );
        // CallMethodAction invokes a method by the name given, so renaming preview, generate or
        // cancel means changing these strings too.
        seedPanel.addChild( new ActionButton( new CallMethodAction( this, "preview" ) ) );

        Texture paper = app.getAssetManager().loadTexture( "Interface/paper.jpg" );
        this.preview = window.addChild( new Label( "Preview", new ElementId("spinner.value") ) );
        preview.setBackground( new QuadBackgroundComponent(paper));
        preview.setPreferredSize(new Vector3f(384,384,1));
        preview.setTextHAlignment( HAlignment.Center );
        preview.setTextVAlignment( VAlignment.Center );
        preview.setInsets( new Insets3f( 15, 15, 15, 15 ) );
        preview.setColor( new ColorRGBA(0.7f, 0.4f, 0.2f, 1) );
        preview.setShadowColor( ColorRGBA.Black );

        Container buttons = window.addChild( new Container( new SpringGridLayout(Axis.X, Axis.Y) ) );
        buttons.addChild( new ActionButton( new CallMethodAction( this, "generate" ) ) );
        buttons.addChild( new ActionButton( new CallMethodAction( this, "cancel" ) ) );
    }

    @Override
    protected void cleanup( Application app ) {
    }

    protected void onEnable() {

        GuiState gui = getState( GuiState.class );
        gui.center( window );

        // The modal popup blocks input to the rest of the GUI and darkens it with 75 percent
        // opaque black.
        GuiGlobals.getInstance().getPopupState().showModalPopup( window, new ColorRGBA(0, 0, 0, 0.75f) );
    }

    protected void onDisable() {
        // Reached both from cancel and after a world is created, since both disable the state.
        window.removeFromParent();
    }
}
