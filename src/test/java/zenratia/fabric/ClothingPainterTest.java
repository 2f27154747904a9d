/*
 * Loads fabric and shape config once through a DesktopAssetManager, then uses ClothingPainter to
 * paint a CellArray of fabric swatches over a base texture and samples pixels of the diffuse
 * texture. In the expected pixels, cell (x, y) covers CELL_PIXELS square pixels starting at (x *
 * s, y * s). A cell value packs a swatch shape index and a fabric index through
 * FabricUtils.toCell. The second test writes cells with ClothingFileFormat and reads them back,
 * including against a fabric table with an extra entry inserted.
 */
package zenratia.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.fabric.io.ClothingFileFormat;

public class ClothingPainterTest {

    static int linen;
    static int full;
    static int topLeft;
    /**
     * The base the swatches are painted over. It is initialized with the same asset manager only
     * after both configs have loaded.
     */
    static FabricType base = new FabricType("clear", "clear").diffuse(new FabricTexture("dummies/female/dummy-base.png"));

    @BeforeAll
    static void loadConfig() {
        DesktopAssetManager assets = new DesktopAssetManager(true);
        FabricConfig.loadAssets(assets);
        ShapeConfig.loadAssets(assets);
        linen = FabricTypeIndex.findType("linen", "blue");
        full = indexOf("full");
        topLeft = indexOf("top-left");
        base.initialize(assets);
    }

    static int indexOf( String shape ) {
        List<SwatchShape> shapes = SwatchShapeIndex.getShapes();
        for( int i = 0; i < shapes.size(); i++ ) {
            if( shapes.get(i).getName().equals(shape) ) {
                return i;
            }
        }
        // -1 means no shape has that name.
        return -1;
    }

    static int pixel( ClothingPainter painter, int x, int y ) {
        return ImageRaster.create(painter.getDiffuseTexture().getImage()).getPixel(x, y).asIntARGB();
    }

    @Test
    public void paintsSwatchesOverTheBase() {
        int blue = FabricTypeIndex.get(linen).getDiffuse().sample(0, 0);
        // Expected color wherever the base shows through with no swatch.
        int gray = 0xffd0d0d0;
        CellArray cells = new CellArray(32);
        cells.setCell(3, 7, 0, FabricUtils.toCell(full, linen));
        ClothingPainter painter = new ClothingPainter();
        painter.repaint(cells, base);
        int s = ClothingPainter.CELL_PIXELS;
        // Sampling 5 pixels into a cell stays clear of its edges. Cell (3, 7) is painted, and (4,
        // 7) still shows the base.
        assertEquals(blue, pixel(painter, 3 * s + 5, 7 * s + 5));
        assertEquals(gray, pixel(painter, 4 * s + 5, 7 * s + 5));

        // A partial repaint changes only the named column; the top-left triangle covers the
        // cell's upper left corner (high v) but not its lower right.
        cells.setCell(4, 7, 0, FabricUtils.toCell(topLeft, linen));
        cells.setCell(3, 7, 0, 0);
        cells.setCell(10, 10, 0, FabricUtils.toCell(full, linen));
        // Only the listed positions are repainted: (4, 7) gets the triangle and (3, 7) is cleared.
        // (10, 10) is set in the cells but not listed, so it keeps the base.
        painter.repaint(cells, base, List.of(new Vec3i(4, 7, 0), new Vec3i(3, 7, 0)));
        assertEquals(gray, pixel(painter, 3 * s + 5, 7 * s + 5));
        // (4s + 1, 8s - 2) lies near the left edge and the high-y end of cell (4, 7), inside the
        // triangle. (5s - 2, 7s + 1) lies at the opposite corner, outside it.
        assertEquals(blue, pixel(painter, 4 * s + 1, 8 * s - 2));
        assertEquals(gray, pixel(painter, 5 * s - 2, 7 * s + 1));
        assertEquals(gray, pixel(painter, 10 * s + 5, 10 * s + 5));
    }

    @Test
    public void clothingFileRoundTrip( @TempDir Path dir ) throws Exception {
        CellArray cells = new CellArray(32);
        cells.setCell(1, 2, 0, FabricUtils.toCell(full, linen));
        cells.setCell(1, 2, 1, FabricUtils.toCell(topLeft, linen));
        File file = dir.resolve("test.clothing").toFile();
        new ClothingFileFormat(FabricTypeIndex.getTypes(), SwatchShapeIndex.getShapes()).writeCells(file, cells);
        // The read array must equal the written one under CellArray.equals.
        assertEquals(cells, new ClothingFileFormat(FabricTypeIndex.getTypes(), SwatchShapeIndex.getShapes()).readCells(file));

        // Read against a table with the fabric moved: cells follow the fabric by name.
        List<FabricType> moved = FabricTypeIndex.getTypes();
        // The expected value linen + 1 holds only if linen sits at index 1 or later, so that this
        // insert shifts it up by one.
        moved.add(1, new FabricType("velvet", "red"));
        CellArray read = new ClothingFileFormat(moved, SwatchShapeIndex.getShapes()).readCells(file);
        // The shape part of the packed cell stays topLeft; only the fabric part moves to the
        // shifted index.
        assertEquals(FabricUtils.toCell(topLeft, linen + 1), read.getCell(1, 2, 1));
    }
}
