package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.view.FarTerrainState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.view.AvatarState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays the world map in a popup with mouse wheel zooming.
 *
 */
public class MapViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapViewState.class);

    public static final String SUBMENU = "Map";

    public static final String GROUP_MAP = "Map";
    public static final FunctionId FUNC_ZOOM = new FunctionId(GROUP_MAP, "Map Zoom");

    /**
     * Zoom clamps the world radius to this range; 512 is the closest view and 7168 the widest.
     */
    public static final double MIN_RADIUS = 512.0;
    public static final double MAX_RADIUS = 7168.0;

    private EntityData ed;
    private Container mapContainer;
    private Container left;
    private Container right;
    private Label map;
    private MapComponent mapComponentNear;
    private MapComponent mapComponentFar;
    private Node playerMarker;
    private boolean markerCentered;

    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Quatd> orientRef;

    private double minRadius = MIN_RADIUS;
    private double maxRadius = MAX_RADIUS;
    /**
     * Zoom-in and zoom-out factors are near reciprocals (1.1111 * 0.9 is about 1.0), so one wheel
     * notch each way roughly restores the radius.
     */
    private double radiusUp = 1.1111;
    private double radiusDown = 0.9;
    /**
     * The map opens fully zoomed out, since the holder starts at maxRadius.
     */
    private VersionedHolder<Double> worldRadius = new VersionedHolder<Double>(maxRadius);

    private SafeArrayList<MapLayer> layers = new SafeArrayList(MapLayer.class);

    public MapViewState() {
        setEnabled(false);
    }

    public Container getMap() {
        return mapContainer;
    }

    /**
     * Layers added before initialize() are attached as GUI components there; later ones are
     * attached here, so each GUI layer is attached once.
     */
    public void addLayer( MapLayer layer ) {
        layers.add(layer);

        // If the layer is a GUI component then we have patches to add
        if( map != null && layer instanceof GuiComponent ) {
            map.getControl(GuiControl.class).addComponent((GuiComponent)layer);
        }
    }

    public void addLeftPanel( Panel panel ) {
        left.addChild(panel);
    }

    public void removeLeftPanel( Panel panel ) {
        left.removeChild(panel);
    }

    public void addRightPanel( Panel panel ) {
        right.addChild(panel);
    }

    public void removeRightPanel( Panel panel ) {
        right.removeChild(panel);
    }

    @Override
    protected void initialize( Application app ) {

        // Passing true makes getState fail rather than return null, so this state requires
        // ConnectionState to be attached.
        this.ed = getState(ConnectionState.class, true).getEntityData();

        getState(PlayerMenuState.class, true).addSubmenu(SUBMENU, this);

        this.mapContainer = new Container(new BorderLayout(), new ElementId("popup"));

        // Put in left/right panels

        this.left = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)),
                                            BorderLayout.Position.West);
        this.right = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)),
                                            BorderLayout.Position.East);

        Texture terrainFar = getState(FarTerrainState.class, true).getFarTerrainTexture();
        Texture fluidFar = getState(FarTerrainState.class, true).getFarFluidTexture();

        Texture terrainNear = getState(FarTerrainState.class, true).getNearTerrainTexture();
        Texture fluidNear = getState(FarTerrainState.class, true).getNearFluidTexture();

        this.map = mapContainer.addChild(new Label(""), BorderLayout.Position.Center);

        Texture paper = app.getAssetManager().loadTexture("Textures/sand.jpg");
        map.setBackground(new QuadBackgroundComponent(paper));
        this.mapComponentNear = new MapComponent(app.getAssetManager(), terrainNear, fluidNear, 0.125);
        // The near and far components render different texture sets at different scales (0.125
        // versus 0.0625); resetZoom shows only one of them at a time.
        this.mapComponentFar = new MapComponent(app.getAssetManager(), terrainFar, fluidFar, 0.0625);

        // Put them behind any other layers
        layers.add(0, mapComponentFar);
        // Indexes 0 and 1 put the terrain under any layer added earlier, because GUI components
        // draw in list order.
        layers.add(1, mapComponentNear);

        for( MapLayer layer : layers ) {
            if( layer instanceof GuiComponent ) {
                map.getControl(GuiControl.class).addComponent((GuiComponent)layer);
            }
        }

        String name = getState(GameSessionState.class).getWorldName();

        left.addChild(new Label("TBD"));
        right.addChild(new Label("World:" + name));


        this.posRef = getState(AvatarState.class).createPositionReference();
        this.orientRef = getState(AvatarState.class).createOrientationReference();

        // Display the player on the map...
        // FIXME: move to MapMarkerState

        this.playerMarker = new Node();

        // The quad is 64x64 and is scaled by 0.4, so the marker comes out about 25.6 units across.
        Quad quad = new Quad(64, 64);
        Geometry geom = new Geometry("marker", quad);
        geom.setLocalScale(0.4f);

        // Use a nice simple arrow texture
        Texture arrow = app.getAssetManager().loadTexture("Interface/arrow-right.png");
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(arrow, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.getMaterial().setColor("Color", new ColorRGBA(0.75f, 0.1f, 0.1f, 0.75f));

        // Centering the geometry makes the marker rotate about its middle and not its corner.
        geom.center();

        playerMarker.attachChild(geom);
        playerMarker.setLocalTranslation(100, -100, 10);
        map.attachChild(playerMarker);


        // Pick a scale to size the map to the screen
        Vector2f guiSize = getState(GuiState.class).getGuiSize();

        // We want mapSize to be 90% of the screen but we're forcing square
        // FIXME: revisit sizing... for now just going to fix a scale factor
        // and see how that goes.
        float scale = 1f;
        mapContainer.setLocalScale(scale);

        // With a 1000-high screen the map starts 900 square; the shrink below may make it smaller.
        float mapSize = guiSize.y * 0.9f / scale;

        map.setPreferredSize(new Vector3f(mapSize, mapSize, 1));

        // Keep the overall size within 80% of the screen width and 90% of
        // its height.  If it overflows then shrink the map.
        float w = guiSize.x;
        float h = guiSize.y;

        float maxWidth = guiSize.x * 0.8f;
        float maxHeight = guiSize.y * 0.9f;
        float minWidth = guiSize.x * 0.7f;
        float minHeight = guiSize.y * 0.9f;

        Vector3f pref = mapContainer.getPreferredSize();
        pref = pref.mult(scale);

        float xDelta = 0;
        float yDelta = 0;
        // Overflow is measured against 80% of width and 90% of height. The larger overflow is
        // taken off both sides so the map stays square, which accounts for the side panels too.
        if( pref.x > maxWidth ) {
            xDelta = pref.x - maxWidth;
        }
        if( pref.y > maxHeight ) {
            yDelta = pref.y - maxHeight;
        }
        float sizeDelta = Math.max(xDelta, yDelta);
        if( sizeDelta > 0 ) {
            mapSize -= sizeDelta / scale;
            map.setPreferredSize(new Vector3f(mapSize, mapSize, 1));
        }

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Wheel events reach changeZoom only while GROUP_MAP is active, which onEnable and
        // onDisable switch.
        inputMapper.addDelegate( FUNC_ZOOM, this, "changeZoom", true );
        inputMapper.map( FUNC_ZOOM, com.simsilica.lemur.input.Axis.MOUSE_WHEEL );
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate( FUNC_ZOOM, this, "changeZoom" );
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        getState(GuiState.class).center(mapContainer);
        // The map is raised on z so it draws above other GUI elements at the same depth.
        mapContainer.move(0, 0, 10);

        // FIXME: will have to sort out keys and stuff
        // FIXME: will .attachChild() for now...  later will use a real hud/popup/etc.
        getState(GuiState.class).getGuiRoot().attachChild(mapContainer);

        GuiGlobals.getInstance().getInputMapper().activateGroup(GROUP_MAP);

        resetZoom();

        // The center is refreshed at once so the map does not show a stale position until the next
        // update().
        if( posRef.update() ) {
            updateWorldCenter(posRef.get());
        }
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        mapContainer.removeFromParent();
        GuiGlobals.getInstance().getInputMapper().deactivateGroup(GROUP_MAP);
    }

    public VersionedReference<Double> getWorldRadiusRef() {
        return worldRadius.createReference();
    }

    /**
     * Positive (wheel up) shrinks the radius to zoom in and Negative enlarges it; other states
     * change nothing.
     */
    public void changeZoom( InputState value ) {

        double radius = worldRadius.getObject();

        switch( value ) {
            case Positive:
                radius *= radiusDown;
                break;
            case Negative:
                radius *= radiusUp;
                break;
            default:
                return;
        }
        // Clamping keeps the radius in [minRadius, maxRadius]. At a limit updateObject sees no
        // change, so layers are not reset again.
        if( radius > maxRadius ) {
            radius = maxRadius;
        } else if( radius < minRadius ) {
            radius = minRadius;
        }
        log.info("Zoom:" + value + "  worldRadius:" + radius);
        if( worldRadius.updateObject(radius) ) {
            resetZoom();
        }
    }

    protected void resetZoom() {
        double radius = worldRadius.getObject();
        for( MapLayer layer : layers.getArray() ) {
            layer.setWorldRadius(radius);
        }

        // Up to radius 3072 the near textures are shown; above it the far "satellite" textures
        // take over with a hard switch and no blending.
        if( radius <= 3072.0 ) {

            // This will be our normal map view
            mapComponentNear.setAlpha(1);
            mapComponentFar.setAlpha(0);
        } else {

            // This will be our "satellite view"
            mapComponentNear.setAlpha(0);
            mapComponentFar.setAlpha(1);
        }


    }

    @Override
    public void update( float tpf ) {
        // The marker is moved and rotated when the orientation changes, and each frame until the
        // map has been laid out and the marker centered; position changes move the map under it.
        if( orientRef.update() || !markerCentered ) {
            updatePlayerMarker();
        }

        if( posRef.update() ) {
            updateWorldCenter(posRef.get());
        }
    }

    protected void updateWorldCenter( Vec3d pos ) {
        for( MapLayer layer : layers.getArray() ) {
            layer.setWorldCenter(pos);
        }
    }

    protected void updatePlayerMarker() {

        // Keep the player marker in the middle of the map
        Vector3f size = map.getSize();
        // Size is zero before the first layout, so the marker is placed only after the map has
        // been sized.
        if( size.y > 0 ) {

            // For some reason, the marker is off x+y by half, so just fix it as we
            // place it
            float center = size.y * 0.5f;

            playerMarker.setLocalTranslation(center, -center, 20);
            markerCentered = true;
        }

        Quatd orient = orientRef.get();

        Vec3d dir = orient.mult(Vec3d.UNIT_Z);
        // Translating to the map's XY plane, where map Y is world -Z,
        // the marker angle is measured from the X axis.
        double rads = Math.atan2(-dir.z, dir.x);

        playerMarker.setLocalRotation(new Quaternion().fromAngles(0, 0, (float)rads));


    }
}
