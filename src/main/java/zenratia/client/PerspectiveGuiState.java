package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.LayerComparator;

/**
 *  A 3D GUI layer drawn over the scene (after post-processing, under the plain GUI)
 *  with its own perspective camera.  The z=0 plane maps 1:1 to screen pixels,
 *  so windows placed there look like plain GUI while 3D content gets depth.
 *  T is the type of the root node.
 */
public class PerspectiveGuiState<T extends Node> extends BaseAppState {

    /**
     * Vertical field of view in degrees.
     */
    private static final float FOV = 45;
    /** How far behind the z=0 plane content can go before the far plane clips it. */
    private static final float DEPTH = 500;

    private final T root;
    private Camera camera;
    private ViewPort viewport;

    @SuppressWarnings("unchecked")
    public PerspectiveGuiState() {
        // The unchecked cast holds only when T is Node itself.
        this((T)new Node("Perspective GUI"));
    }

    public PerspectiveGuiState( T root ) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    public Camera getGuiCamera() {
        return camera;
    }

    public Vector2f getGuiSize() {
        return new Vector2f(camera.getWidth(), camera.getHeight());
    }

    /**
     *  The GUI (screen) position of a point in this layer; z is 0.
     */
    public Vector3f getGuiLocation( Vector3f world ) {
        // The screen depth from getScreenCoordinates is dropped.
        Vector3f screen = camera.getScreenCoordinates(world);
        return new Vector3f(screen.x, screen.y, 0);
    }

    /**
     *  A pick ray from the camera through the screen position, or null while
     *  the layer is not shown.
     */
    public Ray getPerspectiveRay( Vector2f screen ) {
        if( !isEnabled() ) {
            return null;
        }
        // Points on the near and far planes under the screen position, joined into a normalized
        // ray.
        Vector3f near = camera.getWorldCoordinates(screen, 0);
        Vector3f far = camera.getWorldCoordinates(screen, 1);
        return new Ray(near, far.subtractLocal(near).normalizeLocal());
    }

    /**
     *  A screen-covering dark backdrop with a radial fade, placed centered just in
     *  front of the far plane, to attach behind a stage.
     */
    public Spatial createVignette() {
        // Larger than the screen so it covers it when centered. A screen wider than 3000 or taller
        // than 2000 shows its edges.
        int width = 3000;
        int height = 2000;
        Texture blur = getApplication().getAssetManager().loadTexture("Interface/radial-blur128.png");
        Geometry geom = new Geometry("vignette", new Quad(width, height));
        Material mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        // Transparent bucket so the LayerComparator sorts it by z with the other layered pieces.
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        Vector2f size = getGuiSize();
        // z is -450, 50 in front of the far plane at DEPTH behind z=0, so it isn't clipped.
        geom.setLocalTranslation(size.x * 0.5f - width * 0.5f, size.y * 0.5f - height * 0.5f, -(DEPTH - 50));
        return geom;
    }

    /**
     *  Places the camera so that the z=0 plane exactly fills the screen.
     */
    protected void resetCamera( int width, int height ) {
        camera.resize(width, height, true);
        // The distance at which half the height fills half the view angle. For a 720 high screen:
        // 360 / tan(22.5°) ≈ 869.1.
        float distance = (height * 0.5f) / FastMath.tan(FOV * 0.5f * FastMath.DEG_TO_RAD);
        // Near plane at 1; the far plane lies DEPTH behind the z=0 plane.
        camera.setFrustumPerspective(FOV, (float)width / height, 1, distance + DEPTH);
        // Over the screen center looking down -z with y up, so x and y match GUI pixels at z=0.
        camera.setLocation(new Vector3f(width * 0.5f, height * 0.5f, distance));
        camera.lookAt(new Vector3f(width * 0.5f, height * 0.5f, 0), Vector3f.UNIT_Y);
    }

    @Override
    protected void initialize( Application app ) {
        Camera main = app.getCamera();
        // Its own camera, so moves of the main camera leave this layer still.
        camera = new Camera(main.getWidth(), main.getHeight());
        resetCamera(main.getWidth(), main.getHeight());
        // A main view created after the default one draws after the scene and its
        // post-processing but before the post views (the plain GUI).
        viewport = app.getRenderManager().createMainView("Perspective GUI", camera);
        // Clears depth only: the scene stays visible underneath while this layer's depth tests
        // start fresh.
        viewport.setClearFlags(false, true, false);
        viewport.attachScene(root);
        // The editors' paper, grids and figures use lit materials; without lights here they draw black
        root.addLight(new AmbientLight(new ColorRGBA(0.5f, 0.5f, 0.5f, 1)));
        root.addLight(new DirectionalLight(new Vector3f(0, -1, -1).normalizeLocal(), new ColorRGBA(0.6f, 0.6f, 0.6f, 1)));
        // Panels, their text and the editors' layered pieces are drawn back to front by layer and z
        viewport.getQueue().setGeometryComparator(RenderQueue.Bucket.Transparent, new LayerComparator(true));
        // Matches the state's enabled flag, which may already be false at initialization.
        viewport.setEnabled(isEnabled());
    }

    @Override
    protected void cleanup( Application app ) {
        app.getRenderManager().removeMainView(viewport);
    }

    @Override
    protected void onEnable() {
        viewport.setEnabled(true);
    }

    @Override
    protected void onDisable() {
        viewport.setEnabled(false);
    }

    @Override
    public void update( float tpf ) {
        Camera main = getApplication().getCamera();
        // Follows window resizes by rebuilding the camera at the new size.
        if( main.getWidth() != camera.getWidth() || main.getHeight() != camera.getHeight() ) {
            resetCamera(main.getWidth(), main.getHeight());
        }
        // This root is outside the application's scene graph, so its logical and geometric updates
        // happen here. jME refuses to render a scene whose geometric state is stale.
        root.updateLogicalState(tpf);
    }

    @Override
    public void render( RenderManager rm ) {
        root.updateGeometricState();
    }
}
