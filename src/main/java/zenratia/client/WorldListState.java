/*
 * Presents a modal window listing the worlds found in the world library, shows the selected
 * world's name, fractal, seed, creation date and a map preview, and hands a loaded WorldManager to
 * a callback. selectWorld stores the callback and enables the state, and enabling refreshes the
 * list and shows the window. Each frame update reads the list selection and refreshes the detail
 * panel. Loading runs on a background daemon thread while ProgressState shows a popup, and the
 * result or the error is queued back to the render thread.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a list of worlds and lets the user select or
 *  create a world to enter.
 *
 */
public class WorldListState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    private Container window;
    private Label title;
    private ListBox<WorldInfo> worldList;
    /**
     * Set by selectWorld and used by startWorld; loadWorld takes its own callback instead.
     */
    private Consumer<WorldManager> select;

    private Label worldName;
    private Label createdDate;
    private Label fractalType;
    private Label seed;
    private Label preview;
    private Label message;

    private WorldLibrary library;
    /**
     * Backing list of the ListBox, indexed the same way as the selection index read in update.
     */
    private VersionedList<WorldInfo> worlds = new VersionedList<>();
    private VersionedReference<Integer> selectionRef;
    private WorldInfo selectedWorld;

    public WorldListState() {
        setEnabled(false);
    }
 
    public WorldLibrary getWorldLibrary() {
        return library;
    }

    /**
     * The callback receives the world once Select has loaded it; enabling refreshes the list and
     * shows the window.
     */
    public void selectWorld( String title, Consumer<WorldManager> select ) {
        this.title.setText(title);
        this.select = select;
        setEnabled(true);
    }

    protected void select() {
        // With no row selected the Select button does nothing.
        if( selectedWorld == null ) {
            return;
        }
        
        // Opened with this state as requester and matched by the releaseView in the finally block,
        // so the popup closes on success and failure alike.
        getState(ProgressState.class).openView(this, "Loading world...");

        // Load the world off of the render thread
        Thread thread = new Thread(()->{
            try {
                WorldManager world = WorldManager.loadWorld(selectedWorld);                
                // startWorld is queued to the render thread before the finally block runs
                // releaseView, which is also queued there from this worker thread, so the callback
                // runs before the popup is released.
                getApplication().enqueue(()->{
                    startWorld(world);
                });
            } catch( Exception e ) {
                // On failure the error is logged and shown in a dialog, and the list window stays
                // open so another world can be chosen.
                log.error("Error loading world", e);
                getApplication().enqueue(()->{
                    showError("Error Loading World", e);
                });
            } finally {
                getState(ProgressState.class).releaseView(this);
            }
        });
        // A daemon thread does not keep the JVM alive if the application exits mid-load.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     *  Loads the world in the specified directory and passes it
     *  to the callback.
     */
    public void loadWorld( String worldDir, Consumer<WorldManager> callback ) {

        // Unlike select, this reads the world info straight from the library by directory, needs
        // no list selection or open window, and leaves this state's enabled flag unchanged.
        getState(ProgressState.class).openView(this, "Loading world...");

        // Load the world off of the render thread
        Thread thread = new Thread(()->{
            try {
                WorldInfo info = library.loadWorldInfo(worldDir);
                WorldManager world = WorldManager.loadWorld(info);
                getApplication().enqueue(()->{
                    callback.accept(world);
                });
            } catch( Exception e ) {
                log.error("Error loading world", e);
                getApplication().enqueue(()->{
                    showError("Error Loading World", e);
                });
            } finally {
                getState(ProgressState.class).releaseView(this);
            }
        });
        thread.setDaemon(true);
        thread.start();

    }

    protected void startWorld( WorldManager world ) {
        select.accept(world);
        setEnabled(false);
    }
       
    public void cancel() {
        setEnabled(false);
    }

    protected void showError( String title, Throwable t ) {
        // Only the exception message reaches the dialog; the stack trace goes to the log.
        getState(GuiState.class).showError(title, t.getMessage());
    }

    protected void createNewWorld() {
        log.info("Create new world...");
        getState(CreateWorldState.class).setEnabled(true);
    }

    protected void initialize( Application app ) {
        library = new WorldLibrary(ZenratiaConfig.getInstance().getWorldLibrary());

        window = new Container( new ElementId("window") );
        title = window.addChild(new Label("Select World", new ElementId("window.title")));

        // CallMethodAction invokes the named method by reflection and takes its button label from
        // that name, so renaming createNewWorld, select or cancel breaks these buttons.
        window.addChild(new ActionButton(new CallMethodAction(this, "createNewWorld")));

        window.addChild(new Label("Previous Worlds:"));

        Container worldSelection = window.addChild(new Container());

        worldList = worldSelection.addChild(new ListBox<WorldInfo>(worlds));
        worldList.setVisibleItems(10);
        worldList.setCellRenderer(new WorldValueRenderer());
        // Selected row index, polled by update to detect selection changes.
        selectionRef = worldList.getSelectionModel().createSelectionReference();

        Vector3f pref = worldList.getPreferredSize().clone();
        // Widens the list to at least 300 units while keeping any larger preferred width.
        pref.x = Math.max(300, pref.x);
        worldList.setPreferredSize(pref);

        // The "selected world" column
        Container selectedWorld = worldSelection.addChild(new Container(), 1);

        // Simple property table of the selected world's details
        Container properties = selectedWorld.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y))); 
        properties.setBackground(null);
        properties.addChild(new Label("Name:"));
        worldName = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Fractal:"));
        fractalType = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Seed:"));
        seed = properties.addChild(new Label("", new ElementId("spinner.value")), 1);
        properties.addChild(new Label("Created:"));
        createdDate = properties.addChild(new Label("", new ElementId("spinner.value")), 1);

        // Paper texture background for the preview
        Texture paper = app.getAssetManager().loadTexture("Interface/paper.jpg");
   
        // A 384 by 384 paper-textured label; a selected world's map replaces its icon and the word
        // Preview shows when nothing is selected.
        preview = selectedWorld.addChild(new Label("Preview", new ElementId("spinner.value")));
        preview.setBackground(new QuadBackgroundComponent(paper));
        preview.setPreferredSize(new Vector3f(384, 384, 1));
        preview.setTextHAlignment(HAlignment.Center);
        preview.setTextVAlignment(VAlignment.Center);
        // Equal insets on every side keep the content centred inside the preferred size.
        preview.setInsetsComponent(new DynamicInsetsComponent(0.5f, 0.5f, 0.5f, 0.5f));
    
        message = selectedWorld.addChild(new Label(""));        
 
        Container buttons = window.addChild(new Container( new SpringGridLayout( Axis.X, Axis.Y ) ));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Reloaded every time the window opens, so worlds created since the last showing appear.
        refreshList();
        resetPosition();
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.5f));
        GuiGlobals.getInstance().requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        if( selectionRef.update() ) {
            Integer i = selectionRef.get();
            // A null index means no row is selected and clears the detail panel.
            setSelectedWorld( i == null ? null : worlds.get(i.intValue()) );
        }
    }

    protected void setSelectedWorld( WorldInfo info ) {
        // Reselecting the same world skips the work, including rebuilding the preview texture.
        if( Objects.equals(info, selectedWorld) ) {
            return;
        }
        selectedWorld = info;
        if( selectedWorld != null ) {
            worldName.setText(info.getName());
            seed.setText(String.valueOf(info.getSeed()));
            fractalType.setText(info.getFractalName());
            // %tF formats the created date as ISO year-month-day.
            createdDate.setText(String.format("%tF", info.getCreatedDate()));
            preview.setIcon(getPreview(info));
            preview.setText("");

            // Worlds whose stored DB versions differ from GameConstants.WORLD_DB_VERSIONS still
            // show details but get a warning; the list renderer uses the same test.
            if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, info.getWorldDbVersions()) ) {
                this.message.setText("This world DB is incompatible with this software version.");
            } else {
                this.message.setText("");
            }

        } else {
            worldName.setText("");
            seed.setText("");
            fractalType.setText("");
            createdDate.setText("");
            preview.setText("Preview");
            preview.setIcon(null);
            this.message.setText("");
        }
    }

    protected void refreshList() {
        // The library rescans first, then the shown list is cleared and refilled so the ListBox
        // sees the change through the versioned list.
        library.refreshList();
        worlds.clear();
        worlds.addAll(library.getWorlds());
    }

    protected void resetPosition() {
        // Center the window
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();

        float x = screen.x * 0.5f - pref.x * 0.5f;
        // y is the window's top edge, placed so its centre sits at 60% of screen height; e.g. a
        // 1280x720 screen and a 600x400 window give x = 640 - 300 = 340 and y = 432 + 200 = 632,
        // so it spans 632 down to 232.
        float y = screen.y * 0.6f + pref.y * 0.5f;        
        window.setLocalTranslation(x, y, 0);
    }

    public static QuadBackgroundComponent createPreview( String fractalType, long seed, int imageSize, double previewSize ) {

        // A throwaway WorldInfo with an empty name is built only so the factory can pick the
        // fractal for this type and seed.
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("", fractalType, seed));

        Vec3d spawn = WorldUtils.findSpawn(fractal);

        // The sampled square is previewSize world units wide and centred on the spawn in x and z;
        // e.g. spawn x 100 with previewSize 200 starts at x 0.
        byte[] data = WorldUtils.createPreview(fractal, imageSize,
                                                spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5,
                                                previewSize);
        ByteBuffer imageData = BufferUtils.createByteBuffer(data);
        // ARGB8 uses four bytes per pixel, so data has to hold imageSize * imageSize * 4 bytes.
        Image image = new Image(Image.Format.ARGB8, imageSize, imageSize, imageData, ColorSpace.Linear);
        Texture texture = new Texture2D(image);
        
        return new QuadBackgroundComponent(texture);
    }

    public BufferedImage getPreviewImage( WorldInfo info ) {
        // A preview already stored with the world info is returned as is; otherwise one is
        // rendered below.
        BufferedImage image = info.getPreview();
        if( image != null ) {
            return image;
        }

        // The fallback map comes from createSample using the seed alone, and the stored spawn
        // point is used when present, otherwise one is searched for.
        WorldFractal fractal = WorldFractalFactory.createSample(info.getSeed());
        Vec3d spawn = info.getSpawnPoint();
        if( spawn == null ) {
            spawn = WorldUtils.findSpawn(fractal);
        }
        log.info("Spawn:" + spawn);

        int imageSize = 512;
        double previewSize = 65536; // Size of the mapped terrain
        log.info("rendering map size:" + imageSize);
        // 512 pixels across 65536 world units is 128 units per pixel; with spawn x 1000 the map
        // starts at x 1000 - 32768 = -31768.
        image = WorldUtils.createMapImage(fractal, imageSize,
                                          spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5,
                                          previewSize);
        
        return image;
    }

    public GuiComponent getPreview( WorldInfo info ) {    
        BufferedImage image = getPreviewImage(info);
        // The false argument loads the image without flipping it vertically.
        Image img = new AWTLoader().load(image, false); 
        Texture texture = new Texture2D(img);
        return new QuadBackgroundComponent(texture);
    }

    /**
     * Renders each list row as the world name, marking worlds whose DB versions do not match so
     * incompatible ones stand out before selection.
     */
    private class WorldValueRenderer extends DefaultValueRenderer<WorldInfo> {

        private final ColorRGBA VALID_COLOR = new ColorRGBA(0.4f, 0.25f, 0.25f, 0.85f);
        private final ColorRGBA INVALID_COLOR = new ColorRGBA(0.5f, 0.1f, .1f, 0.85f); 

        @Override
        protected String valueToString( WorldInfo value ) {
        	if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions()) ) {
                return "[Invalid] " + value.getName();
            }
            return value.getName();
        }

        @Override
        public Panel getView( WorldInfo value, boolean selected, Panel existing ) {
        	// The cast relies on the default renderer's view being a Label; mismatched worlds get
        	// the redder colour.
        	Panel result = super.getView(value, selected, existing);
        	if( !Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions()) ) {
        		((Label)result).setColor(INVALID_COLOR);
        	} else {
        		((Label)result).setColor(VALID_COLOR);
        	}
        	return result;
        }
    }
}
