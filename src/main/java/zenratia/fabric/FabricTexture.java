package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.image.ImageRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One layer of a fabric: an image asset tinted by a color, or just a color.  After
 *  initialize() it can be sampled at texture coordinates that wrap.
 */
public class FabricTexture {

    static Logger log = LoggerFactory.getLogger(FabricTexture.class);

    private final String asset;
    private final ColorRGBA tint;
    private int width;
    private int height;
    private int[] argb;

    public FabricTexture( String asset, ColorRGBA tint ) {
        this.asset = asset;
        // A null tint means no tinting: multiplying by white leaves pixel colours unchanged.
        this.tint = tint == null ? ColorRGBA.White : tint;
    }

    public FabricTexture( String asset ) {
        this(asset, ColorRGBA.White);
    }

    public FabricTexture( ColorRGBA color ) {
        this(null, color);
    }

    /**
     *  Reads the asset's pixels, multiplied by the tint.  A missing asset leaves the plain tint,
     *  with a warning.
     */
    public void initialize( AssetManager assets ) {
        // A plain colour has nothing to load, and an image already read is not read again.
        if( asset == null || argb != null ) {
            return;
        }
        try {
            Image image = assets.loadTexture(asset).getImage();
            ImageRaster raster = ImageRaster.create(image);
            width = image.getWidth();
            height = image.getHeight();
            int[] pixels = new int[width * height];
            ColorRGBA c = new ColorRGBA();
            for( int y = 0; y < height; y++ ) {
                for( int x = 0; x < width; x++ ) {
                    raster.getPixel(x, y, c);
                    // The tint multiplies every channel, alpha included; pixels are kept as ARGB
                    // ints for sample().
                    pixels[y * width + x] = c.mult(tint).asIntARGB();
                }
            }
            // Assigned only after every pixel is read, so a failure partway leaves argb null and
            // sample() falls back to the tint.
            argb = pixels;
        } catch( RuntimeException e ) {
            log.warn("Could not load fabric texture:" + asset + ", using its tint", e);
        }
    }

    /**
     *  Returns the ARGB color at (u, v); coordinates outside 0..1 wrap.  Row 0 of the image is
     *  v = 0, as jME loads textures.
     */
    public int sample( double u, double v ) {
        if( argb == null ) {
            return tint.asIntARGB();
        }
        // Wraps: on a 64-wide image, u = 1.25 gives x = 16 and u = -0.25 gives x = 48.
        int x = (int)Math.floor((u - Math.floor(u)) * width);
        int y = (int)Math.floor((v - Math.floor(v)) * height);
        // The min guards against floating-point rounding producing x == width for u just below a
        // whole number.
        return argb[Math.min(y, height - 1) * width + Math.min(x, width - 1)];
    }

    @Override
    public String toString() {
        return "FabricTexture[" + (asset == null ? "" : asset + ", ") + tint + "]";
    }
}
