package zenratia.client;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.ViewPort;
import com.jme3.post.Filter;
import com.jme3.texture.Image.Format;

import java.util.ArrayList;

/**
 *  Makes the view look like it is under water, in proportion to the water level
 *  (0 = dry, 1 = fully under): a pass tints the scene toward the water colour with
 *  distance (attenuation), then everything beyond the blur distance is blurred.
 *  Built on jME's Fog and DepthOfField post shaders.
 */
public class UnderwaterFilter extends Filter {

    /** Density at which the fog shader has faded to about 5% at depth 1. */
    private static final float FULL_DENSITY = 1.73f;

    private ColorRGBA waterColor = new ColorRGBA(0.05f, 0.2f, 0.3f, 1);
    private float level;
    private float blurDistance = 10;
    private float blurScale = 1.5f;
    private float attenuationDistance = 64;
    private boolean debugUnfocus;
    private boolean debugBrightness;
    private boolean debugAttenuation;

    private Material fogMaterial;
    private Pass fogPass;
    private ViewPort viewport;
    private float xScale;
    private float yScale;

    public UnderwaterFilter() {
        super("UnderwaterFilter");
    }

    /**
     *  How far under water the view is, 0 to 1.
     */
    public void setWaterLevel( float level ) {
        this.level = Math.max(0, Math.min(1, level));
    }

    public void setBlurDistance( float f ) {
        this.blurDistance = f;
    }

    public float getBlurDistance() {
        return blurDistance;
    }

    public void setBlurScale( float f ) {
        this.blurScale = f;
    }

    public float getBlurScale() {
        return blurScale;
    }

    public void setAttenuationDistance( float f ) {
        this.attenuationDistance = f;
    }

    public float getAttenuationDistance() {
        return attenuationDistance;
    }

    /**
     *  Shows the blur amount as grey levels instead of the blurred scene.
     */
    public void setDebugUnfocus( boolean b ) {
        this.debugUnfocus = b;
    }

    public boolean getDebugUnfocus() {
        return debugUnfocus;
    }

    /**
     *  Applies the effect at full strength whatever the water level, to judge how
     *  bright the under water view is.
     */
    public void setDebugBrightness( boolean b ) {
        this.debugBrightness = b;
    }

    public boolean getDebugBrightness() {
        return debugBrightness;
    }

    /**
     *  Attenuates toward white instead of the water colour, to show the attenuation.
     */
    public void setDebugAttenuation( boolean b ) {
        this.debugAttenuation = b;
    }

    public boolean getDebugAttenuation() {
        return debugAttenuation;
    }

    @Override
    protected boolean isRequiresDepthTexture() {
        return true;
    }

    /**
     *  The blur reads the attenuation pass's output, not the scene, so the scene
     *  texture is given to the pass only.
     */
    @Override
    protected boolean isRequiresSceneTexture() {
        return false;
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager rm, ViewPort vp, int w, int h ) {
        this.viewport = vp;
        fogMaterial = new Material(assets, "Common/MatDefs/Post/Fog.j3md");
        fogPass = new Pass("attenuation") {
            @Override
            public boolean requiresSceneAsTexture() {
                return true;
            }

            @Override
            public boolean requiresDepthAsTexture() {
                return true;
            }
        };
        fogPass.init(rm.getRenderer(), w, h, Format.RGBA8, Format.Depth, 1, fogMaterial);
        postRenderPasses = new ArrayList<>();
        postRenderPasses.add(fogPass);

        material = new Material(assets, "Common/MatDefs/Post/DepthOfField.j3md");
        // The blur reads the attenuated image, so tinting always happens before blurring.
        material.setTexture("Texture", fogPass.getRenderedTexture());
        // One pixel in texture coordinates, e.g. 1/1920 is about 0.00052 for a 1920 wide view.
        xScale = 1f / w;
        yScale = 1f / h;
        // Sets every parameter once so the first frame uses the current settings.
        preFrame(0);
    }

    @Override
    protected void preFrame( float tpf ) {
        // Settings can change before initFilter(); there are no materials to update until then.
        if( material == null ) {
            return;
        }
        // Debug brightness forces full strength whatever the water level.
        float strength = debugBrightness ? 1 : level;
        float far = viewport.getCamera().getFrustumFar();
        fogMaterial.setFloat("FogDistance", far);
        // Density times depth relative to far reaches 1.73 at the attenuation distance, about 5%
        // left. Example: far 1000, distance 64, strength 1 gives 1.73 * 1000 / 64 = 27.0. The max
        // keeps a zero or negative distance from dividing by zero or flipping the sign.
        fogMaterial.setFloat("FogDensity", strength * FULL_DENSITY * far / Math.max(1, attenuationDistance));
        fogMaterial.setColor("FogColor", debugAttenuation ? ColorRGBA.White : waterColor);

        // Focus at the camera: the blur grows with distance and is full at the blur distance.
        material.setFloat("FocusDistance", 0);
        // Kept above zero so a zero or negative setting still gives a usable range.
        material.setFloat("FocusRange", Math.max(0.01f, blurDistance));
        // Offsets scale with strength, so a dry view (level 0) is not blurred. Example: 1.5 * 1 /
        // 1920 is an offset of 1.5 pixels.
        material.setFloat("XScale", blurScale * strength * xScale);
        material.setFloat("YScale", blurScale * strength * yScale);
        material.setBoolean("DebugUnfocus", debugUnfocus);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    @Override
    protected void cleanUpFilter( Renderer r ) {
        // Null if the filter was never initialised.
        if( fogPass != null ) {
            fogPass.cleanup(r);
        }
    }
}
