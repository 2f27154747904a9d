/*
 * Composites clothing swatches over a base fabric into three 512x512 textures. paintColumn fills
 * the diffuse and specular pixels of one cell and records each pixel's layer count in heights;
 * paintNormals then derives the normal map from those heights, so it must run after every column
 * it reads has been painted. The two repaint methods drive that order, over all cells or only the
 * changed ones, and finish by flagging the images for upload.
 */
package zenratia.fabric;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *  Paints a clothing cell array over a base fabric into diffuse, normal and specular textures
 *  that cover a 32x32 cell grid in texture space (cell x = floor(32 u), cell y = floor(32 v)).
 *  Each cell column stacks its swatches bottom (z = 0) to top; every layer adds height, whose
 *  edges show in the normal map.  The textures are made once and repainted in place.
 */
public class ClothingPainter {

    public static final int CELLS = 32;
    public static final int CELL_PIXELS = 16;
    public static final int SIZE = CELLS * CELL_PIXELS;

    // Tilt of the normal per layer of height difference between neighboring pixels.
    private static final float BUMP = 0.5f;

    /**
     * Only diffuse is sRGB; the normal and specular bytes are data read linearly.
     */
    private final Texture2D diffuse = createTexture(ColorSpace.sRGB);
    private final Texture2D normal = createTexture(ColorSpace.Linear);
    private final Texture2D specular = createTexture(ColorSpace.Linear);
    /**
     * Layer count per pixel, kept between calls so a partial repaint can read unchanged neighbors
     * when it computes normals.
     */
    private final float[] heights = new float[SIZE * SIZE];

    public ClothingPainter() {
    }

    private static Texture2D createTexture( ColorSpace space ) {
        Image image = new Image(Image.Format.RGBA8, SIZE, SIZE, BufferUtils.createByteBuffer(SIZE * SIZE * 4), space);
        Texture2D result = new Texture2D(image);
        result.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        result.setMagFilter(Texture.MagFilter.Bilinear);
        return result;
    }

    public Texture getDiffuseTexture() {
        return diffuse;
    }

    public Texture getNormalTexture() {
        return normal;
    }

    public Texture getSpecularTexture() {
        return specular;
    }

    /**
     *  Repaints every cell column.
     */
    public void repaint( CellArray cells, FabricType base ) {
        for( int x = 0; x < CELLS; x++ ) {
            for( int y = 0; y < CELLS; y++ ) {
                paintColumn(cells, base, x, y);
            }
        }
        // Normals come after every column so that heights across cell borders are current.
        paintNormals(0, 0, SIZE - 1, SIZE - 1);
        markUpdated();
    }

    /**
     *  Repaints only the columns of the changed cells (their z is ignored).
     */
    public void repaint( CellArray cells, FabricType base, Collection<Vec3i> changed ) {
        // z is zeroed so changes on several layers of one column collapse into one entry; cells
        // outside the 32x32 grid are dropped.
        Set<Vec3i> columns = new HashSet<>();
        for( Vec3i cell : changed ) {
            if( cell.x >= 0 && cell.x < CELLS && cell.y >= 0 && cell.y < CELLS ) {
                columns.add(new Vec3i(cell.x, cell.y, 0));
            }
        }
        // Nothing is in range, so there is no painting and no texture upload.
        if( columns.isEmpty() ) {
            return;
        }
        for( Vec3i col : columns ) {
            paintColumn(cells, base, col.x, col.y);
        }
        for( Vec3i col : columns ) {
            // One pixel more on each side: the neighbors' normals see the new heights.
            int x = col.x * CELL_PIXELS;
            int y = col.y * CELL_PIXELS;
            // Example: column (2, 3) repaints normals for pixels x 31..48 and y 47..64;
            // paintNormals clamps the rectangle to the image.
            paintNormals(x - 1, y - 1, x + CELL_PIXELS, y + CELL_PIXELS);
        }
        markUpdated();
    }

    protected void paintColumn( CellArray cells, FabricType base, int cx, int cy ) {
        // Gather the column's swatches once, bottom first
        int layers = cells.getSizeZ();
        FabricType[] fabrics = new FabricType[layers];
        SwatchShape[] shapes = new SwatchShape[layers];
        int count = 0;
        for( int z = 0; z < layers; z++ ) {
            int value = cells.getCell(cx, cy, z, 0);
            // Zero is an empty cell; values whose fabric or shape index finds no entry are skipped
            // too, so count may be below layers.
            if( value == 0 ) {
                continue;
            }
            FabricType fabric = FabricTypeIndex.get(FabricUtils.toFabric(value));
            SwatchShape shape = SwatchShapeIndex.get(FabricUtils.toShape(value));
            if( fabric != null && shape != null ) {
                fabrics[count] = fabric;
                shapes[count] = shape;
                count++;
            }
        }

        ByteBuffer dBuf = diffuse.getImage().getData(0);
        ByteBuffer sBuf = specular.getImage().getData(0);
        for( int j = 0; j < CELL_PIXELS; j++ ) {
            for( int i = 0; i < CELL_PIXELS; i++ ) {
                int px = cx * CELL_PIXELS + i;
                int py = cy * CELL_PIXELS + j;
                // u and v sample the swatch within each cell at pixel centers (i = 0 gives
                // 0.03125), while bu and bv span the whole texture so the base fabric runs
                // unbroken across cells: px = 100 gives bu = 100.5 / 512.
                double u = (i + 0.5) / CELL_PIXELS;
                double v = (j + 0.5) / CELL_PIXELS;
                double bu = (px + 0.5) / SIZE;
                double bv = (py + 0.5) / SIZE;
                int d = base.getDiffuse().sample(bu, bv);
                int s = base.getSpecular().sample(bu, bv);
                int h = 0;
                // Swatches are tested bottom to top, so the topmost covering one sets the colors,
                // and h counts how many cover this pixel.
                for( int k = 0; k < count; k++ ) {
                    if( shapes[k].covers(u, v) ) {
                        d = fabrics[k].getDiffuse().sample(u, v);
                        s = fabrics[k].getSpecular().sample(u, v);
                        h++;
                    }
                }
                int index = py * SIZE + px;
                heights[index] = h;
                putArgb(dBuf, index, d);
                putArgb(sBuf, index, s);
            }
        }
    }

    protected void paintNormals( int x0, int y0, int x1, int y1 ) {
        ByteBuffer nBuf = normal.getImage().getData(0);
        for( int y = Math.max(0, y0); y <= Math.min(SIZE - 1, y1); y++ ) {
            for( int x = Math.max(0, x0); x <= Math.min(SIZE - 1, x1); x++ ) {
                // Central differences of height: a pixel with height 2 on its left and 0 on its
                // right gets dx = 2, nx = 1, length sqrt(2), and an x byte of 218.
                float dx = height(x - 1, y) - height(x + 1, y);
                float dy = height(x, y - 1) - height(x, y + 1);
                float nx = dx * BUMP;
                float ny = dy * BUMP;
                float len = (float)Math.sqrt(nx * nx + ny * ny + 1);
                int i = (y * SIZE + x) * 4;
                nBuf.put(i, toByte(nx / len));
                nBuf.put(i + 1, toByte(ny / len));
                nBuf.put(i + 2, toByte(1 / len));
                nBuf.put(i + 3, (byte)255);
            }
        }
    }

    /**
     * Clamping repeats edge heights, so border pixels read no data outside the image.
     */
    private float height( int x, int y ) {
        x = Math.max(0, Math.min(SIZE - 1, x));
        y = Math.max(0, Math.min(SIZE - 1, y));
        return heights[y * SIZE + x];
    }

    /**
     * Maps -1..1 to 0..255; a flat normal (0, 0, 1) becomes 128, 128, 255.
     */
    private static byte toByte( float n ) {
        return (byte)Math.round((n * 0.5f + 0.5f) * 255);
    }

    /**
     * Reorders an ARGB int into the images' RGBA8 byte order, with alpha last.
     */
    private static void putArgb( ByteBuffer buf, int index, int argb ) {
        int i = index * 4;
        buf.put(i, (byte)(argb >> 16));
        buf.put(i + 1, (byte)(argb >> 8));
        buf.put(i + 2, (byte)argb);
        buf.put(i + 3, (byte)(argb >>> 24));
    }

    /**
     * Makes jME upload the changed buffers on its next render.
     */
    private void markUpdated() {
        diffuse.getImage().setUpdateNeeded();
        normal.getImage().setUpdateNeeded();
        specular.getImage().setUpdateNeeded();
    }
}
