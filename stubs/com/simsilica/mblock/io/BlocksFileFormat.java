// Stand-in for the maker's voxel block library: reading and writing ".blocks" files.
package com.simsilica.mblock.io;

import java.io.*;
import java.nio.charset.StandardCharsets;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

/**
 *  The stand-in's own ".blocks" text format.  Each layer is a header line
 *  {@code layer sizeX sizeY sizeZ} followed by its cell values, x fastest, then z, then y, as
 *  whitespace separated tokens "value" or "value*count".  The first layer is the block cells,
 *  an optional second one the extra layer.
 */
public class BlocksFileFormat {

    public static void writeBlocks( BlockObject blocks, File file ) throws IOException {
        try( Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) ) {
            writeLayer(blocks.cells, out);
            if( blocks.extra != null ) {
                writeLayer(blocks.extra, out);
            }
        }
    }

    /**
     *  Reads a file; with calculateMasks the side masks of the block cells are recomputed.
     */
    public static BlockObject readBlocks( File file, boolean calculateMasks ) throws IOException {
        try( InputStream in = new FileInputStream(file) ) {
            return read(in, calculateMasks);
        }
    }

    /**
     *  Loads the block cells of a classpath resource, with side masks recomputed.
     */
    public static CellArray loadCellArray( String resource ) throws IOException {
        String name = resource.startsWith("/") ? resource : "/" + resource;
        InputStream in = BlocksFileFormat.class.getResourceAsStream(name);
        if( in == null ) {
            throw new FileNotFoundException("Resource not found:" + name);
        }
        try( in ) {
            return read(in, true).cells;
        }
    }

    public static BlockObject read( InputStream in, boolean calculateMasks ) throws IOException {
        StreamTokenizer st = new StreamTokenizer(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        st.resetSyntax();
        st.wordChars(33, 126);
        st.whitespaceChars(0, 32);
        CellArray cells = readLayer(st);
        if( cells == null ) {
            throw new EOFException("No block layer");
        }
        if( calculateMasks ) {
            MaskUtils.calculateSideMasks(cells);
        }
        return new BlockObject(cells, readLayer(st));
    }

    protected static void writeLayer( CellArray cells, Writer out ) throws IOException {
        out.write("layer " + cells.getSizeX() + " " + cells.getSizeY() + " " + cells.getSizeZ() + "\n");
        int last = 0;
        int count = 0;
        int perLine = 0;
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int v = cells.getCell(x, y, z);
                    if( count > 0 && v != last ) {
                        writeRun(out, last, count, ++perLine % 16 == 0);
                        count = 0;
                    }
                    last = v;
                    count++;
                }
            }
        }
        if( count > 0 ) {
            writeRun(out, last, count, true);
        }
        out.write("\n");
    }

    private static void writeRun( Writer out, int value, int count, boolean newLine ) throws IOException {
        out.write(count == 1 ? String.valueOf(value) : value + "*" + count);
        out.write(newLine ? "\n" : " ");
    }

    protected static CellArray readLayer( StreamTokenizer st ) throws IOException {
        if( st.nextToken() == StreamTokenizer.TT_EOF ) {
            return null;
        }
        if( !"layer".equals(st.sval) ) {
            throw new IOException("Expected 'layer' but found:" + st.sval);
        }
        CellArray cells = new CellArray(nextInt(st), nextInt(st), nextInt(st));
        int total = cells.getSizeX() * cells.getSizeY() * cells.getSizeZ();
        int index = 0;
        while( index < total ) {
            if( st.nextToken() == StreamTokenizer.TT_EOF ) {
                throw new EOFException("Layer ended after " + index + " of " + total + " cells");
            }
            String token = st.sval;
            int star = token.indexOf('*');
            int value = Integer.parseInt(star < 0 ? token : token.substring(0, star));
            int count = star < 0 ? 1 : Integer.parseInt(token.substring(star + 1));
            for( int i = 0; i < count && index < total; i++, index++ ) {
                int x = index % cells.getSizeX();
                int z = (index / cells.getSizeX()) % cells.getSizeZ();
                int y = index / (cells.getSizeX() * cells.getSizeZ());
                cells.setCell(x, y, z, value);
            }
        }
        return cells;
    }

    private static int nextInt( StreamTokenizer st ) throws IOException {
        st.nextToken();
        return Integer.parseInt(st.sval);
    }
}
