/*
 * Saves a cell array of packed swatch values to a gzipped binary file and loads it back against
 * the fabric and shape lists given to the constructor. Writing records each list by name, so
 * reading can build a table from the file's indices to the current ones and repack every cell
 * through it. Both methods walk the cells x, then y, then z, and the header fields must be read in
 * the order they are written.
 */
package zenratia.fabric.io;

import com.simsilica.mblock.CellArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads and writes .clothing files: a gzipped header, the fabric and swatch shape tables by
 *  name, then the cell values.  Reading maps the file's tables onto the current ones by name,
 *  so files survive reordered or extended fabric lists; unknown swatches are dropped.
 */
public class ClothingFileFormat {

    static Logger log = LoggerFactory.getLogger(ClothingFileFormat.class);

    private static final int MAGIC = 0x5a434c4f; // "ZCLO"
    private static final int VERSION = 1;

    /**
     * Held by reference. A position in each list is the id packed into cells, so the lists must
     * match the cell values being written or read.
     */
    private final List<FabricType> types;
    private final List<SwatchShape> shapes;

    public ClothingFileFormat( List<FabricType> types, List<SwatchShape> shapes ) {
        this.types = types;
        this.shapes = shapes;
    }

    public void writeCells( File file, CellArray cells ) throws IOException {
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                                        new GZIPOutputStream(new FileOutputStream(file)))) ) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(types.size());
            for( FabricType type : types ) {
                // A null slot is written as a false flag with no names, so the fabrics after it
                // keep their indices in the file.
                out.writeBoolean(type != null);
                if( type != null ) {
                    out.writeUTF(type.getName());
                    out.writeUTF(type.getVariation());
                }
            }
            out.writeInt(shapes.size());
            for( SwatchShape shape : shapes ) {
                out.writeUTF(shape.getName());
            }
            out.writeInt(cells.getSizeX());
            out.writeInt(cells.getSizeY());
            out.writeInt(cells.getSizeZ());
            for( int x = 0; x < cells.getSizeX(); x++ ) {
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int z = 0; z < cells.getSizeZ(); z++ ) {
                        out.writeInt(cells.getCell(x, y, z));
                    }
                }
            }
        }
    }

    public CellArray readCells( File file ) throws IOException {
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(
                                        new GZIPInputStream(new FileInputStream(file)))) ) {
            if( in.readInt() != MAGIC ) {
                throw new IOException("Not a clothing file:" + file);
            }
            int version = in.readInt();
            if( version != VERSION ) {
                throw new IOException("Unsupported clothing file version:" + version);
            }
            int[] fabricMap = new int[in.readInt()];
            for( int i = 0; i < fabricMap.length; i++ ) {
                // Java evaluates arguments left to right, so the name is read before the
                // variation, as they were written. Null or unknown entries map to -1.
                fabricMap[i] = in.readBoolean() ? findType(in.readUTF(), in.readUTF()) : -1;
            }
            int[] shapeMap = new int[in.readInt()];
            for( int i = 0; i < shapeMap.length; i++ ) {
                shapeMap[i] = findShape(in.readUTF());
            }
            // Dimensions are read x, y, z in argument order, matching the write.
            CellArray cells = new CellArray(in.readInt(), in.readInt(), in.readInt());
            int dropped = 0;
            for( int x = 0; x < cells.getSizeX(); x++ ) {
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int z = 0; z < cells.getSizeZ(); z++ ) {
                        int value = in.readInt();
                        // Empty cells are skipped.
                        if( value == 0 ) {
                            continue;
                        }
                        int fabric = FabricUtils.toFabric(value);
                        int shape = FabricUtils.toShape(value);
                        // Indices past the file's tables count as unknown. For example, with file
                        // fabrics [null, cotton, wool] and current fabrics [null, wool, cotton], a
                        // cell with fabric 2 maps to 1 and is repacked with its mapped shape.
                        fabric = fabric < fabricMap.length ? fabricMap[fabric] : -1;
                        shape = shape < shapeMap.length ? shapeMap[shape] : -1;
                        if( fabric < 0 || shape < 0 ) {
                            dropped++;
                            continue;
                        }
                        cells.setCell(x, y, z, FabricUtils.toCell(shape, fabric));
                    }
                }
            }
            // Drops are logged once per file rather than once per cell.
            if( dropped > 0 ) {
                log.warn("Dropped " + dropped + " swatches of unknown fabric or shape from:" + file);
            }
            return cells;
        }
    }

    /**
     * Linear scan. The first non-null type matching both name and variation wins, so duplicates
     * resolve to the lower index.
     */
    private int findType( String name, String variation ) {
        for( int i = 0; i < types.size(); i++ ) {
            FabricType type = types.get(i);
            if( type != null && Objects.equals(name, type.getName())
                    && Objects.equals(variation, type.getVariation()) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match by name wins, and the result is -1 when the shape no longer exists.
     */
    private int findShape( String name ) {
        for( int i = 0; i < shapes.size(); i++ ) {
            if( Objects.equals(name, shapes.get(i).getName()) ) {
                return i;
            }
        }
        return -1;
    }
}
