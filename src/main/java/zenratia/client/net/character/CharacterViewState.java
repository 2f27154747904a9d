/*
 * Renders a separate 3D scene for the character preview into one rectangle of the screen, using a
 * clone of the main camera and a post view drawn after the main scene. Callers place the rectangle
 * in pixels with setPosition, before or after initialization, and attach models under getRoot. The
 * root is not part of the application's main scene, so update and render drive its logical and
 * geometric state each frame. The viewport follows the state's enabled flag and starts disabled.
 */
package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A 3D scene state that manages setting up a viewport into the render buffer for
 *  a 3D character view.
 *
 *
 */
public class CharacterViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger( CharacterViewState.class );
 
    private ViewPort vp;
    private Node vpRoot;
    /**
     * Pixel origin and size of the view rectangle; only x and y are used. These are private
     * copies, so later changes to the caller's vectors have no effect.
     */
    private Vector3f pos = new Vector3f(); 
    private Vector3f size = new Vector3f();
    
    private DirectionalLight sun;
    private AmbientLight ambient;   
    
    private Geometry test;
    
    public CharacterViewState() {
        // The viewport stays hidden until the state is enabled.
        setEnabled(false);
    }
    
    public Node getRoot() {
        return vpRoot;
    }
    
    public void setPosition( Vector3f pos, Vector3f size ) {
    
        log.info( "setPosition(" + pos + ", " + size + ")" );   
 
        // Skips the rebuild when nothing changed; before initialize, resetViewport returns early
        // and the stored rectangle is applied during initialize.
        if( this.pos.equals(pos) && this.size.equals(size) )
            return;
        this.pos.set(pos);
        this.size.set(size);
        
        resetViewport();
    }
    
    @Override
    protected void initialize(Application app) {
        // Set up a 3D view
 
        // Create our own copy of the main camera.
        Camera cam = getApplication().getCamera().clone();
        vp = getApplication().getRenderManager().createPostView("CharacterView", cam);
        // Clears depth and stencil but not color, so the preview is drawn on top of what the main
        // view already rendered.
        vp.setClearFlags(false, true, true);
        vp.setBackgroundColor( new ColorRGBA( 1f, 0f, 0f, 0.5f ) );
        vp.setEnabled(false);
        
        vpRoot = new Node( "VP Root" );
        vp.attachScene(vpRoot);
    
        Vector3f lightDir = new Vector3f( 0.2f, -1.0f, -0.5f ).normalizeLocal();           
        sun = new DirectionalLight( lightDir, ColorRGBA.White );
        vpRoot.addLight( sun );             

        // And an ambient
        ambient = new AmbientLight(new ColorRGBA(0.5f, 0.4f, 0.3f, 1.0f));
        vpRoot.addLight( ambient );  
        
        log.info( "camera:" + cam.getLocation() + " dir:" + cam.getDirection() ); 

        // Starts as the full screen size unless setPosition has already supplied a rectangle.
        if( size.x == 0 && size.y == 0 ) {
            size.x = cam.getWidth();
            size.y = cam.getHeight();
        }
        cam.setLocation( new Vector3f( 0, 1.35f, 2.5f ) );
        cam.setRotation( new Quaternion().fromAngles(0.2f, FastMath.PI, 0) );
        
        resetViewport();
    }
 
    @Override
    protected void cleanup(Application app) {
        getApplication().getRenderManager().removePostView(vp);
        vp = null;
    }

    protected void resetViewport() {
    
        if( vp == null )
            return;
        
        Camera cam = vp.getCamera();
        float width = cam.getWidth();
        float height = cam.getHeight(); 
        
        float x1 = pos.x;
        float y1 = pos.y;
        float x2 = pos.x + size.x;
        float y2 = pos.y + size.y;
        
        // Converts the pixel rectangle into fractions of the camera size: on a 1280x720 camera,
        // pos (640, 0) and size (640, 720) give x from 0.5 to 1.0 and y from 0.0 to 1.0.
        cam.setViewPort(x1 / width, x2 / width, y1/height, y2/height);
        
        float fov = cam.getFov();
        // The aspect ratio follows the rectangle, 640/720 ≈ 0.89 in that example, so the model is
        // not stretched; size.y must not be zero.
        cam.setFrustumPerspective( fov, (size.x / size.y), 0.01f, 1000f);
    }
    
    @Override
    protected void onEnable() {
        log.info( "onEnable()" );
        vp.setEnabled(true); 
    }

    @Override
    protected void onDisable() {
        log.info( "onDisable()" );
        vp.setEnabled(false); 
    }
 
    @Override
    public void update(float tpf) {
        if( vpRoot != null ) {
            vpRoot.updateLogicalState(tpf);
        }
    }
 
    @Override
    public void render(RenderManager rm) {
        if( vpRoot != null ) {
            // Geometric state must be current before the frame renders, as jME refuses to draw a
            // scene whose transforms are out of date.
            vpRoot.updateGeometricState();
        }
    }
 
    public void stateDetached(AppStateManager stateManager) {
         
        if( vp != null ) {
            // Disconnect the viewport's root node. 
            vp.detachScene(vpRoot);
        }
    }        
}
