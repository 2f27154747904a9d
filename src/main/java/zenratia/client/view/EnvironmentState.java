/*
 * Builds and runs a camera-following sky: a sky dome and a flipped ground dome, a seeded star
 * field, a sun halo and disc, and a phased moon, all under one environment node. A world-time
 * setting turns the "sky" node once per game day. Each frame, update moves everything to the
 * camera, applies pending moon rotation, and writes the moon's world position into the star
 * material's clip vector. Update also eases a local override value toward its target and hands it
 * to every registered consumer. Initialize also attaches scene lights and builds a tree of ambient
 * sounds, mixed by sun level, forest factor and time of day.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingSphere;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.SafeArrayList;
import com.simsilica.fx.geom.TruncatedDome;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.state.BlackboardState;

import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Supplier;

import zenratia.client.Bloom;
import zenratia.client.PostProcessingState;
import zenratia.client.sound.CompositeAudio;
import zenratia.client.sound.DynamicAudio;
import zenratia.client.sound.SoundState;
import zenratia.client.view.geom.Point;
import zenratia.client.view.geom.PointMesh;
import zenratia.sim.time.ScheduledSupplier;
import zenratia.sim.time.TimeInterval;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.LocalEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger( EnvironmentState.class );

    private WorldTimeState time;
    private WorldTimeSettingsSystem timeSettings;

    /**
     * Tilt about X applied to the sky rotation: HALF_PI minus atan2(1, 0.4) is about 1.5708 -
     * 1.1903 = 0.3805 rad, roughly 21.8 degrees.
     */
    private float inclination = FastMath.HALF_PI - FastMath.atan2(1, 0.4f);

    private Node environmentRoot = new Node("environment");
    private Node sky;
    private Geometry skyGeom;
    private Geometry groundGeom;

    /**
     * These three vectors are handed to the dome material in initialize, so the setters copy into
     * them with set() instead of replacing them.
     */
    private Vector2f skyEast = new Vector2f(0, 0);
    private Vector2f skyWest = new Vector2f(1, 0);
    private Vector2f skyNorthSouth = new Vector2f(0, 0);

    /**
     * Components above 1 are allowed here; the sun disc material is given this instance in
     * initialize.
     */
    private ColorRGBA sunColor = new ColorRGBA(1.2f, 0.2f, 0.1f, 1);
    private ColorRGBA sunHaloColor = new ColorRGBA(1, 1, 1, 0.75f);
    private ColorRGBA directionalLightColor = new ColorRGBA(1.2f, 1.2f, 1.1f, 1);

    private Geometry sunCircleGeom;
    private Mesh sunCircleMesh;
    private Geometry sunHaloGeom;
    private Mesh sunHaloMesh;

    private ColorRGBA moonColor = new ColorRGBA(0.75f, 0.75f, 0.8f, 1);
    private Geometry moonGeom;
    private Mesh moonMesh;
    /**
     * -1 never matches a phase after the modulo in setMoonPhase, so the first call always builds
     * texture coordinates.
     */
    private int moonPhase = -1;
    private float moonAdvance;
    private float moonTilt;
    private float moonPhaseAngle;
    /**
     * Set by the three moon angle setters and cleared by recalculateMoonRotation, so the
     * quaternion is rebuilt at most once per frame, and only after a change.
     */
    private boolean moonRotationInvalid;
    /**
     * Holds the moon's world position in xyz and its radius in w; rewritten every update and given
     * to the star material as "Clip".
     */
    private Vector4f moonClip = new Vector4f(); 

    private Geometry starGeom;
    private ColorRGBA starColor = new ColorRGBA(1, 1, 1, 1);
    /**
     * Given to the star material as "SunFade"; setSunFade copies into this instance.
     */
    private Vector2f sunFade = new Vector2f(500, 500);
    private boolean starsEnabled = true;

    private FogSettings fogSettings = new FogSettings();
    private DirectionalLight directionalLight
            = new DirectionalLight(new Vector3f(0.0f, -1.0f, 0.0f),
                                   directionalLightColor);
                                   
    private ColorRGBA ambientColor = new ColorRGBA(0.25f, 0.25f, 0.25f, 1);                                   
    private AmbientLight ambient = new AmbientLight(ambientColor);
    
    private Bloom bloom = new Bloom();

    /**
     * Local override state: update moves current toward target by delta per second, then passes
     * current to each consumer in localOverrides.
     */
    private double localOverrideCurrent = 0.0;
    private double localOverrideTarget = 0;
    private double localOverrideDelta = 1;
    private SafeArrayList<Consumer> localOverrides
            = new SafeArrayList<>(Consumer.class);
    private boolean localOverridesInvalid = false;

    public EnvironmentState( WorldTimeSettingsSystem timeSettings ) {
        this.timeSettings = timeSettings;    
        
    }
    
    /**
     * Returns the same consumer so the caller can keep it as the handle for removeLocalOverride.
     */
    public Consumer<Double> addLocalOverride( Consumer<Double> override ) {
        localOverrides.add(override);
        localOverridesInvalid = true;
        return override;        
    }

    public void removeLocalOverride( Consumer<Double> override ) {
        localOverrides.remove(override);
        localOverridesInvalid = true;        
    }

    /**
     * Only sets the goal; the current value reaches it gradually in update, at localOverrideDelta
     * units per second.
     */
    public void setLocalOverrideTarget( double localOverrideTarget ) {
        this.localOverrideTarget = localOverrideTarget;
    }
    
    public double getLocalOverrideTarget() {
        return localOverrideTarget;
    }
    
    /**
     * While starGeom is still null, before initialize, only the flag is recorded.
     */
    public void setStarsEnabled( boolean b ) {
        if( starsEnabled == b ) {
            return;
        }
        this.starsEnabled = b;
        if( starGeom != null ) {
            resetStarVisibility();
        }
    }
    
    public boolean getStarsEnabled() {
        return starsEnabled;
    }

    public void setSunFade( Vector2f fade ) {
        sunFade.set(fade);        
    }
    
    /**
     * Equal settings return early; otherwise the value is copied into the held Bloom and applied
     * to the post-processing bloom filter. getState with true fails if no PostProcessingState is
     * attached.
     */
    public void setBloom( Bloom bloom ) {
        if( this.bloom.equals(bloom) ) {
            return;
        }
        this.bloom.set(bloom);
        bloom.apply(getState(PostProcessingState.class, true).getBloomFilter());
    }

    public Bloom getBloom() {
        return bloom;        
    }

    public void setMoonColor( ColorRGBA moonColor ) {
        this.moonColor.set(moonColor);
    }
    
    public ColorRGBA getMoonColor() {
        return moonColor;
    }

    public void setSunColor( ColorRGBA sunColor ) {
        this.sunColor.set(sunColor);
    }
    
    public ColorRGBA getSunColor() {
        return sunColor;
    }

    public void setSunHaloColor( ColorRGBA sunHaloColor ) {
        this.sunHaloColor.set(sunHaloColor);
    }
    
    public ColorRGBA getSunHaloColor() {
        return sunHaloColor;
    }

    /**
     * Copies into the held color and also gives the argument to the light itself.
     */
    public void setDirectionalLightColor( ColorRGBA directionalLightColor ) {
        this.directionalLightColor.set(directionalLightColor);
        directionalLight.setColor(directionalLightColor);
    }
    
    public ColorRGBA getDirectionalLightColor() {
        return directionalLightColor;
    }

    public void setAmbientLightColor( ColorRGBA ambientColor ) {
        this.ambientColor.set(ambientColor);
        ambient.setColor(ambientColor);
    }
    
    public ColorRGBA getAmbientLightColor() {
        return ambientColor;
    }

    public void setSkyEast( Vector2f skyEast ) {
        this.skyEast.set(skyEast);        
    }
    
    public Vector2f getSkyEast() {
        return skyEast;
    }

    public void setSkyWest( Vector2f skyWest ) {
        this.skyWest.set(skyWest);        
    }
    
    public Vector2f getSkyWest() {
        return skyWest;
    }

    public void setSkyNorthSouth( Vector2f skyNorthSouth ) {
        this.skyNorthSouth.set(skyNorthSouth);        
    }
    
    public Vector2f getSkyNorthSouth() {
        return skyNorthSouth;
    }

    public FogSettings getFogSettings() {
        return fogSettings;
    }

    /**
     * Unlike setStarsEnabled, this calls resetStarVisibility directly, which returns on its own
     * when stars are not built yet.
     */
    public void setStarColor( ColorRGBA starColor ) {
        this.starColor.set(starColor);
        resetStarVisibility();
    }

    /**
     * Stars are culled when disabled or when the star color's alpha is exactly 0; otherwise they
     * inherit the parent's cull hint. The hint is written only when it changes.
     */
    protected void resetStarVisibility() {
        if( starGeom == null ) {
            return;
        }
        
        Spatial.CullHint ch;
        
        if( !starsEnabled ) {
            ch = Spatial.CullHint.Always;
        } else if( starColor.a == 0 ) {
            ch = Spatial.CullHint.Always;
        } else {
            ch = Spatial.CullHint.Inherit;
        }
        
        if( starGeom.getCullHint() != ch ) {
            starGeom.setCullHint(ch);
        }
    }

    public ColorRGBA getStarColor() {
        return starColor;
    }

    float tod = 0;

    /**
     * The moon texture is a 5 x 5 grid of phases, so the phase wraps at 25. The column is phase /
     * 5 and the row is phase % 5, each 0.2 wide. Example: 19 gives xCell 3 and yCell 4, so u runs
     * from 0.6 to 0.8 and v from 0.8 to 1.0. A negative argument keeps its sign through %. Writes
     * into moonMesh, so it may only run after initialize.
     */
    public void setMoonPhase( int moonPhase ) {
        moonPhase = moonPhase % 25;
        if( this.moonPhase == moonPhase ) {
            return;
        }        
        
        // Calculate the texture coordinates 
        this.moonPhase = moonPhase;
        
        int xCell = moonPhase / 5;
        int yCell = moonPhase % 5;
        
        log.info("phase:" + moonPhase + "  xCell:" + xCell + "  yCell:" + yCell );
        
        float u1 = xCell * 0.2f;
        float v1 = yCell * 0.2f;
        float u2 = u1 + 0.2f;
        float v2 = v1 + 0.2f;
        
        // The four UV pairs follow the vertex order of the moon quad's positions set in
        // initialize.
        moonMesh.setBuffer( Type.TexCoord, 2,
                new float[] {u1,v1,
                             u2,v1,    
                             u2,v2,
                             u1,v2});
    }
    
    public int getMoonPhase() {
        return moonPhase;
    }

    /**
     * This and the next two setters only store the angle and mark the rotation dirty; equal values
     * are ignored.
     */
    public void setMoonPhaseAngle( float angle ) {
        if( moonPhaseAngle == angle ) {
            return;
        }
        moonRotationInvalid = true;
        moonPhaseAngle = angle; 
    }

    public void setMoonTilt( float angle ) {
        if( moonTilt == angle ) {
            return;
        }
        moonRotationInvalid = true;
        moonTilt = angle; 
    }
    
    public void setMoonAdvance( float angle ) {
        if( moonAdvance == angle ) {
            return;
        }
        moonRotationInvalid = true;
        moonAdvance = angle; 
    }

    /**
     * fromAngles takes x, y and z angles, so tilt turns about X, phase about Y and advance about
     * Z. In advance * phase * tilt, a vector is tilted first, then phased, then advanced. The
     * result is the moon's local rotation inside the already-rotating sky node.
     */
    protected void recalculateMoonRotation() {
        if( !moonRotationInvalid ) {
            return;
        }
        moonRotationInvalid = false;
        
        Quaternion advance = new Quaternion().fromAngles(0, 0, moonAdvance);
        Quaternion phase = new Quaternion().fromAngles(0, moonPhaseAngle, 0);
        Quaternion tilt = new Quaternion().fromAngles(moonTilt, 0, 0);        
        Quaternion q = advance.mult(phase).mult(tilt);         
        moonGeom.setLocalRotation(q);        
    } 

    @Override
    protected void initialize( Application app ) {
        // Fails during initialize if WorldTimeState is not attached; the time-of-day callback
        // below reads game time from it.
        time = getState(WorldTimeState.class, true);  
        
        // Set up our default, session-local fog settings
        getState("session", BlackboardState.class, true).set(FogSettings.class, fogSettings);
        // fogSettings is the same instance published to the session blackboard, so later changes
        // made through getFogSettings reach its readers.
        fogSettings.setFogColor(new ColorRGBA(0.7f, 0.7f, 0.9f, 1f));
        fogSettings.setFogDistance(3 * 1024);
        
        // Set up all of the sky bits
        float domeInnerRadius = 0;
        float domeOuterRadius = 8000;
        TruncatedDome domeMesh = new TruncatedDome(domeInnerRadius, domeOuterRadius, 8, 2, true);
        skyGeom = new Geometry("SkyDome", domeMesh);
        log.info("dome bounds:" + skyGeom.getWorldBound());
        Material domeMaterial = new Material(app.getAssetManager(), "MatDefs/SkyDome.j3md");
        domeMaterial.setColor("Color", ColorRGBA.Blue);
        Texture skyGradient = app.getAssetManager().loadTexture("Environment/sky-colors-64.png");
        domeMaterial.setTexture("SkyGradient", skyGradient);
        domeMaterial.setVector2("East", skyEast);
        domeMaterial.setVector2("West", skyWest);
        domeMaterial.setVector2("NorthSouth", skyNorthSouth);
        skyGeom.setMaterial(domeMaterial);
        skyGeom.setQueueBucket(Bucket.Sky);
        log.info("dome bounds:" + skyGeom.getWorldBound());
        // An infinite bounding sphere keeps the dome from being frustum-culled, since it is moved
        // to the camera each frame.
        skyGeom.setModelBound(new BoundingSphere(Float.POSITIVE_INFINITY, Vector3f.ZERO));
        environmentRoot.attachChild(skyGeom);
        
        // Ground dome is flipped upside down but otherwise the same
        groundGeom = new Geometry("GroundDome", domeMesh);
        Material groundMaterial = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        groundMaterial.setColor("Color", fogSettings.getFogColor());
        groundGeom.setMaterial(groundMaterial);
        groundGeom.setQueueBucket(Bucket.Sky);
        // Shares the sky's dome mesh, turned PI about X so it covers below the camera, colored
        // with the fog color.
        groundGeom.rotate((float)Math.PI, 0, 0);
        groundGeom.setModelBound(new BoundingSphere(Float.POSITIVE_INFINITY, Vector3f.ZERO));
                
        sky = new Node("sky");
        environmentRoot.attachChild(sky);
        environmentRoot.attachChild(groundGeom);
        
        // Stars
        Random rand = new Random(getState(WorldViewState.class).getWorldSeed());
        int count = 1000;
        Point[] points = new Point[count];
        double range = 500;
        int starIndex = 0;
        for( int i = 0; i < count; i++ ) {
            Point p = new Point();
            points[i] = p;
            
            // Normalizing three Gaussian samples gives a direction spread evenly over the sphere;
            // each star is then placed at radius 500.
            double x = rand.nextGaussian();
            double y = rand.nextGaussian();
            double z = rand.nextGaussian();
            
            double dist = Math.sqrt(x * x + y * y + z * z);
            // A zero-length sample would divide by zero, so it falls back to the direction (1, 0,
            // 0); y and z are already 0 in that case.
            if( dist == 0 ) {
                x = 1;                
            } else {
                x /= dist;
                y /= dist;
                z /= dist;
            }
            
            p.x = (float)(x * range);
            p.y = (float)(y * range);
            p.z = (float)(z * range);
            
            // Sizes fall in [0.01, 1.01).
            p.size = (float)(rand.nextDouble() + 0.01);
            p.color = 0xffffffff;
            
            // There are 15 stars in the texture so...
            int xCell = starIndex % 15;
            // starIndex rises with i, so the 1000 stars cycle through the 15 cells, each 1/15 wide
            // across the full texture height.
            p.u1 = xCell * (1 / 15.f);
            p.v1 = 0;
            p.u2 = p.u1 + (1/15f);
            p.v2 = 1;
            starIndex++;
        }
        PointMesh pm = new PointMesh(points);
        pm.updateBound();
        Geometry geom = new Geometry( "stars", pm );
        starGeom = geom;
        Material mat = new Material(app.getAssetManager(), "MatDefs/SkyPoints.j3md");
        mat.setBoolean("PointSprite", true);
        Texture t = app.getAssetManager().loadTexture("Textures/stars.png");
        mat.setTexture("Texture", t);
        mat.setColor("Color", starColor);
        mat.setVector4("Clip", moonClip);
        mat.setVector2("SunFade", sunFade);
        geom.setQueueBucket(Bucket.Sky);
     
        // m00 is the projection's x scale. Times half the viewport width, a size s at view depth d
        // projects to about s * Quadratic / d pixels. Example: m00 of 1 and width 1280 give 640.
        // It is computed once, from the camera as it is during initialize.
        float quadratic = app.getCamera().getProjectionMatrix().m00;
        quadratic *= app.getCamera().getWidth() * 0.5f;
        mat.setFloat("Quadratic", quadratic);
 
        geom.setMaterial(mat);
        sky.attachChild(geom);

        // Sun
        sunHaloMesh = new Quad(1,1);
        
        float sunHaloRadius = 100;         
        float sunDistance = 500;
        
        // Replaces the unit quad's positions with a 200 by 200 square in the YZ plane, 500 units
        // out along +X in sky-local space.
        sunHaloMesh.setBuffer( Type.Position, 3,  
                new float[] {sunDistance, -sunHaloRadius, -sunHaloRadius,
                             sunDistance, -sunHaloRadius, sunHaloRadius,
                             sunDistance, sunHaloRadius, sunHaloRadius,
                             sunDistance, sunHaloRadius, -sunHaloRadius } );
        sunHaloMesh.updateBound();
        geom = new Geometry("sunHalo", sunHaloMesh);
        sunHaloGeom = geom;
        mat = new Material( app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md" );
        t = app.getAssetManager().loadTexture("Environment/sun-256.png");
        mat.setTexture("ColorMap", t);
        mat.setColor("Color", sunHaloColor);
        mat.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(Bucket.Sky);
        sky.attachChild(geom);
        
        // Sun
        sunCircleMesh = new Quad(1,1);
        
        float sunCircleRadius = 20;         
        float sunCircleDistance = 490;
        
        // The disc is 40 units across at 490 along +X, so it sits inside the halo and slightly
        // nearer the sky origin.
        sunCircleMesh.setBuffer( Type.Position, 3,  
                new float[] {sunCircleDistance, -sunCircleRadius, -sunCircleRadius,
                             sunCircleDistance, -sunCircleRadius, sunCircleRadius,
                             sunCircleDistance, sunCircleRadius, sunCircleRadius,
                             sunCircleDistance, sunCircleRadius, -sunCircleRadius } );
        sunCircleMesh.updateBound();
        geom = new Geometry("sun", sunCircleMesh);
        sunCircleGeom = geom; 
        mat = new Material( app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md" );
        t = app.getAssetManager().loadTexture("Environment/sun-circle.png");
        mat.setTexture("ColorMap", t);
        mat.setColor("Color", sunColor);
        mat.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
        // Pixels whose alpha is below 0.5 are discarded, giving the disc a hard edge.
        mat.setFloat("AlphaDiscardThreshold", 0.5f);
        geom.setMaterial(mat);
        geom.setQueueBucket(Bucket.Sky);
        sky.attachChild(geom);
                 
        Quad moonQuad = new Quad(1,1);
        moonMesh = moonQuad;
        
        float moonRadius = 30;         
        float distance = 500;
        
        // The moon is on the opposite side from the sun, at -500 on X, 60 units across. Its first
        // vertices are on the +Y edge, so v1 maps to the top.
        moonQuad.setBuffer( Type.Position, 3,  
                new float[] {-distance, moonRadius, -moonRadius,
                             -distance, moonRadius, moonRadius,
                             -distance, -moonRadius, moonRadius,
                             -distance, -moonRadius, -moonRadius } );
        moonQuad.updateBound();
        geom = new Geometry("moon", moonQuad);
        moonGeom = geom; 
        mat = new Material( app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md" );
        t = app.getAssetManager().loadTexture("Environment/moon-phases.png");
        mat.setTexture("ColorMap", t);
        mat.setColor("Color", moonColor);
        mat.getAdditionalRenderState().setBlendMode(BlendMode.AlphaAdditive);
        geom.setMaterial(mat);
        geom.setQueueBucket(Bucket.Sky);
        sky.attachChild(geom);       
                
        // Set up the initial moon phase
        setMoonPhase(19);
        
        // Rotate the sky with the time of day
        timeSettings.addSetting((wt) -> {            
            double gameTime = time.getGameTime(); 
            double tod = gameTime % SECS_PER_DAY;
            double timeOffset = (7.0/24);        
            double rads = ((tod / SECS_PER_DAY) - timeOffset) * Math.PI * 2;

        
            // A full rotation should be 1 day
            Quaternion tilt = new Quaternion().fromAngles(inclination, 0, 0);
            Quaternion rot  = new Quaternion().fromAngles(0, 0, (float)rads);
            sky.setLocalRotation(tilt.mult(rot));
        });
        
        // Lights go on the root node here and come off only in cleanup, so they stay while the
        // state is disabled.
        attachLights();         
         
        // Ambient sounds for ambient music... we dynamically add hook up sound files 
        // based on the time of day.
        LocalEnvironment localEnv = getState(AvatarState.class, true).getLocalEnvironment();
                
        // Volume starts rising above a sun level of 5. Example: sun 15 gives (15 - 5) / 10 * 1.5 =
        // 1.5, while 5 or less gives 0. The subtraction is integer and the division is floating
        // point.
        Supplier<Double> outsideVolume = () -> {
            int sun = localEnv.getSun();
            double factor = Math.max(0, sun - 5) / 10.0;
            return factor * 1.5;
        };
 
        CompositeAudio outside = new CompositeAudio(outsideVolume);
        getState(SoundState.class).getAmbientSound().addSource(outside);
        
        Supplier<Double> forestVolume = () -> localEnv.getForestFactor();
        // Kept at no less than 0.05, so wind is never silenced entirely by forest cover.
        Supplier<Double> notForestVolume = () -> {
            double result = 1.0 - localEnv.getForestFactor();
            if( result < 0.05 ) {
                result = 0.05;
            }
            return result;
        };
        
        // Wind
        CompositeAudio notForestSounds = new CompositeAudio(notForestVolume);
        outside.addChild(notForestSounds);
        ScheduledSupplier windTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        // Each ScheduledSupplier pairs times of day with levels and feeds its DynamicAudio; the
        // time interval object is passed as given.
        windTime.at("0:00", 0.1)
                .at("5:00", 0.1)
                .at("7:00", 0.3)
                .at("17:00", 0.3)
                .at("18:00", 0.4)
                .at("19:00", 0.5)
                .at("20:00", 0.3)
                .at("21:00", 0.1)
                .at("22:00", 0.1);                                                                           
        notForestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/Wind, Heavy, Blowing Snow.ogg", windTime));        
        
        CompositeAudio forestSounds = new CompositeAudio(forestVolume);
        outside.addChild(forestSounds);
        
        // Quiet forest morning
        ScheduledSupplier dayTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        dayTime.at("0:00", 0.0)
               .at("5:00", 0.0)
               .at("6:00", 1.0)
               .at("18:00", 1.0)
               .at("19:00", 0.0);                                                                           
        forestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/Quiet_Forest_Morning_Loop-low.ogg", dayTime));

        // Crickets, night, forest edge, chirpy, steady
        ScheduledSupplier nightTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        nightTime.at("0:00", 1.0)
               .at("5:00", 1.0)
               .at("6:00", 0.0)
               .at("20:00", 0.0)
               .at("21:00", 1.0);                                                                           
        forestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/Crickets,_Night,_Forest_Edge,_Chirpy,_Steady-low.ogg", nightTime));
    
        ScheduledSupplier eveningTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        eveningTime.at("0:00", 0.0)
                   .at("17:00", 0.0)
                   .at("18:00", 0.4)
                   .at("19:00", 0.8)
                   .at("20:00", 0.4)
                   .at("21:00", 0.0);                                                                           
        forestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/wind-low.ogg", eveningTime));

        ScheduledSupplier morningTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        morningTime.at("0:00", 0.0)
                   .at("5:00", -5.0)
                   .at("6:00", 1.0)
                   .at("7:00", 0.0);                                                                           
        forestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/Pretty_Forest_Birds_Loop_01-low.ogg", morningTime));

        // Meadow crickets birds crow with lull                                   
        ScheduledSupplier transTime = new ScheduledSupplier(time.getWorldTimeSource(), new TimeInterval(0, 0, 1));
        transTime.at("0:00", 0.0)
                   .at("4:00", 0.0)
                   .at("5:00", 1.0)
                   .at("6:00", 0.5)
                   .at("7:00", 0.0)
                   .at("19:00", 0.0)
                   .at("20:00", 1.0)
                   .at("21:00", -2.0)
                   .at("22:00", 0.0);                                                                           
        forestSounds.addChild(new DynamicAudio(getState(SoundState.class), "Sounds/Ambient/Meadow___Crickets___Birds___Crow-low.ogg", transTime));
    }

    /**
     * The sun geometry keeps its own rotation at identity, so this reflects the sky node's world
     * rotation.
     */
    public Quaternion getSunRotation() {
        return sunCircleGeom.getWorldRotation();    
    }

    /**
     * Includes both the sky rotation and the moon's own rotation from recalculateMoonRotation.
     */
    public Quaternion getMoonRotation() {
        return moonGeom.getWorldRotation();
    }

    /**
     * The light direction is set only from outside; nothing here derives it from the sky rotation.
     */
    public void setLightDirection( Vector3f dir ) {
        directionalLight.setDirection(dir);
    }    
    
    protected void attachLights() {
        // Casts to SimpleApplication, so the state needs that kind of application to reach the
        // root node.
        Node rootNode = ((SimpleApplication)getApplication()).getRootNode();
        rootNode.addLight(directionalLight);
        rootNode.addLight(ambient);
    }

    protected void detachLights() {
        Node rootNode = ((SimpleApplication)getApplication()).getRootNode();
        rootNode.removeLight(directionalLight);
        rootNode.removeLight(ambient);
    }

    @Override
    protected void cleanup( Application app ) {
        detachLights();    
    }

    /**
     * Attaching the environment root makes it visible. The current bloom is reapplied each time
     * the state is enabled.
     */
    @Override
    protected void onEnable() {
        Node rootNode = ((SimpleApplication)getApplication()).getRootNode();
        rootNode.attachChild(environmentRoot);
        
        bloom.apply(getState(PostProcessingState.class, true).getBloomFilter());
    }

    float phase = 0;
    
    /**
     * 24 * 60 * 60 = 86400 seconds.
     */
    public static final int SECS_PER_DAY = 24 * 60 * 60;

    @Override    
    public void update( float tpf ) {        
        // The sky node follows the camera 100 units higher, while the domes follow the camera
        // exactly. The domes hang off environmentRoot, not "sky", so they never rotate with time
        // of day.
        sky.setLocalTranslation(getApplication().getCamera().getLocation().add(0, 100, 0));
        skyGeom.setLocalTranslation(getApplication().getCamera().getLocation());
        groundGeom.setLocalTranslation(getApplication().getCamera().getLocation());        

        // Must run before the moon's world rotation is read below, so the clip position uses this
        // frame's angles.
        recalculateMoonRotation();
        // Repeats the moon quad's center of (-500, 0, 0) through the same rotation and offset as
        // its parent, giving the moon's world position.
        Vector3f moonPos = moonGeom.getWorldRotation().mult(new Vector3f(-500, 0, 0));
        moonPos.addLocal(getApplication().getCamera().getLocation().add(0, 100, 0));
 
        // The w of 30 equals the moon radius used when the quad was built.
        moonClip.set(moonPos.x, moonPos.y, moonPos.z, 30);
        
        // Check for pending overrides that need to move the current value
        // towards the target.
        if( localOverrideCurrent > localOverrideTarget ) {
            localOverrideCurrent = Math.max(localOverrideTarget, localOverrideCurrent - localOverrideDelta * tpf);
        } else if( localOverrideCurrent < localOverrideTarget ) {
            localOverrideCurrent = Math.min(localOverrideTarget, localOverrideCurrent + localOverrideDelta * tpf);
        }
 
        updateLocalOverrides();
    }

    /**
     * Only the scene graph is removed; lights and the sky time setting remain.
     */
    @Override
    protected void onDisable() {
        environmentRoot.removeFromParent();
    }

    protected void updateLocalOverrides() {
         // getArray returns SafeArrayList's current array, so adds or removes during the loop take
         // effect on the next call. Each consumer receives the value every frame, even when it has
         // not changed.
         for( Consumer c : localOverrides.getArray() ) {
            c.accept(localOverrideCurrent);
        }
        localOverridesInvalid = false;
    }
}
