package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;

/**
 *  Finds a world's spawn point and draws maps of its terrain.
 */
public class WorldUtils {

    /**
     *  Returns the dry, fairly level ground nearest the origin, searched in growing rings,
     *  one unit above the ground.
     */
    public static Vec3d findSpawn( WorldFractal fractal ) {
        // Samples lie 64 units apart, so the last ring reaches 16,384 units from the origin along
        // each axis.
        int step = 64;
        for( int ring = 0; ring <= 256; ring++ ) {
            // The border cells of the ring, in a fixed order
            int count = ring == 0 ? 1 : ring * 8;
            for( int n = 0; n < count; n++ ) {
                int i, k;
                // Four runs: the row k = -r with i from -r to r, the row k = r likewise, then the
                // columns i = -r and i = r with k from -r+1 to r-1, so no corner is visited twice.
                if( n < 2 * ring + 1 ) {
                    i = n - ring; k = -ring;
                } else if( n < 4 * ring + 2 ) {
                    i = n - 3 * ring - 1; k = ring;
                } else if( n < 6 * ring + 1 ) {
                    i = -ring; k = n - 5 * ring - 1;
                } else {
                    i = ring; k = n - 7 * ring;
                }
                // The 0.5 samples the middle of a block.
                double x = i * step + 0.5;
                double z = k * step + 0.5;
                if( isSpawnable(fractal, x, z) ) {
                    // The floor is the top block of the ground; one more stands on it.
                    return new Vec3d(x, Math.floor(fractal.getHeight(x, z)) + 1, z);
                }
            }
        }
        // With no spawnable cell found, spawn at the origin, raised to sea level when the ground
        // there is under water.
        double h = Math.max(fractal.getSeaLevel(), Math.floor(fractal.getHeight(0.5, 0.5)));
        return new Vec3d(0.5, h + 1, 0.5);
    }

    protected static boolean isSpawnable( WorldFractal fractal, double x, double z ) {
        double h = fractal.getHeight(x, z);
        // The ground must be at least 2 and at most 150 units above sea level.
        if( h < fractal.getSeaLevel() + 2 || h > fractal.getSeaLevel() + 150 ) {
            return false;
        }
        // The slope is checked only towards +x and +z, over 4 units each, and must rise or fall
        // less than 3.
        double slope = Math.max(Math.abs(fractal.getHeight(x + 4, z) - h), Math.abs(fractal.getHeight(x, z + 4) - h));
        return slope < 3;
    }

    /**
     *  Returns a size x size map of the square at x0, z0 with the given extent in world
     *  units as ARGB8 bytes, 4 per pixel, row by row from the largest z: a jME image draws its
     *  first row at the bottom, so -z is up as on the in-game map.
     */
    public static byte[] createPreview( WorldFractal fractal, int size, double x0, double z0, double extent ) {
        int[] argb = renderMap(fractal, size, x0, z0, extent);
        byte[] result = new byte[argb.length * 4];
        for( int i = 0; i < argb.length; i++ ) {
            int c = argb[i];
            // Each pixel becomes its A, R, G, B bytes in that order.
            result[i * 4] = (byte)(c >>> 24);
            result[i * 4 + 1] = (byte)(c >>> 16);
            result[i * 4 + 2] = (byte)(c >>> 8);
            result[i * 4 + 3] = (byte)c;
        }
        return result;
    }

    /**
     *  Same map as createPreview() as an image.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, int size, double x0, double z0, double extent ) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, size, size, renderMap(fractal, size, x0, z0, extent), 0, size);
        return image;
    }

    protected static int[] renderMap( WorldFractal fractal, int size, double x0, double z0, double extent ) {
        // World units per pixel; heights are sampled at pixel centres.
        double scale = extent / size;
        double sea = fractal.getSeaLevel();
        // One extra row and column for the shading
        double[] heights = new double[(size + 1) * (size + 1)];
        for( int j = 0; j <= size; j++ ) {
            for( int i = 0; i <= size; i++ ) {
                // Row 0 samples the largest z, so the map is stored top row first with -z up.
                heights[j * (size + 1) + i] = fractal.getHeight(x0 + (i + 0.5) * scale, z0 + extent - (j + 0.5) * scale);
            }
        }
        int[] result = new int[size * size];
        for( int j = 0; j < size; j++ ) {
            for( int i = 0; i < size; i++ ) {
                double h = heights[j * (size + 1) + i];
                double r, g, b;
                if( h < sea ) {
                    // Water darkens with depth until 96 units below sea level.
                    double depth = Math.min(1, (sea - h) / 96);
                    r = 0.25 - depth * 0.2;
                    g = 0.45 - depth * 0.3;
                    b = 0.75 - depth * 0.35;
                } else {
                    switch( fractal.surfaceType(h) ) {
                        case WorldFractal.SAND: r = 0.85; g = 0.78; b = 0.55; break;
                        case WorldFractal.SNOW: r = 0.95; g = 0.95; b = 0.97; break;
                        case WorldFractal.ROCK: r = 0.5; g = 0.47; b = 0.43; break;
                        default:
                            // Grass shifts colour over the first 180 units above sea level.
                            double t = Math.min(1, (h - sea) / 180);
                            r = 0.3 + t * 0.2; g = 0.55 - t * 0.15; b = 0.25 + t * 0.05;
                    }
                    // Light from the upper left
                    double dx = heights[j * (size + 1) + i + 1] - h;
                    double dz = heights[(j + 1) * (size + 1) + i] - h;
                    // Rises to the right and down make the pixel darker; flat ground keeps 1, and
                    // the shade stays between 0.6 and 1.3.
                    double shade = Math.max(0.6, Math.min(1.3, 1 - (dx + dz) / scale * 0.5));
                    r *= shade; g *= shade; b *= shade;
                }
                result[j * size + i] = 0xff000000 | (channel(r) << 16) | (channel(g) << 8) | channel(b);
            }
        }
        return result;
    }

    private static int channel( double v ) {
        // Clamped to 0 to 255, so a shade above 1 doesn't spill into the next channel.
        return (int)Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
