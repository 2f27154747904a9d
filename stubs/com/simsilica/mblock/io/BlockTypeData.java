// Stand-in for the maker's voxel block library: a block type set read from a text resource.
package com.simsilica.mblock.io;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;

/**
 *  Block type definitions.  The stand-in's ".bset" format has one type per line:
 *  {@code id name shape [nonsolid] [transparent]}; blank lines and '#' comments are skipped.
 */
public class BlockTypeData {

    private final List<BlockType> types = new ArrayList<>();

    public BlockTypeData() {
    }

    public static BlockTypeData load( String resource ) throws IOException {
        InputStream in = BlockTypeData.class.getResourceAsStream(resource);
        if( in == null ) {
            throw new FileNotFoundException("Resource not found:" + resource);
        }
        try( BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) ) {
            return read(r);
        }
    }

    public static BlockTypeData read( BufferedReader r ) throws IOException {
        BlockTypeData result = new BlockTypeData();
        String line;
        while( (line = r.readLine()) != null ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if( parts.length < 3 ) {
                throw new IOException("Bad block type line:" + line);
            }
            List<String> flags = Arrays.asList(parts).subList(3, parts.length);
            result.add(new BlockType(Integer.parseInt(parts[0]), new BlockName(parts[1], parts[2]),
                                     !flags.contains("nonsolid"), flags.contains("transparent")));
        }
        return result;
    }

    public void add( BlockType type ) {
        types.add(type);
    }

    /**
     *  The types indexed by id; unused ids, and 0, are null.
     */
    public BlockType[] toArray() {
        int max = 0;
        for( BlockType t : types ) {
            max = Math.max(max, t.getId());
        }
        BlockType[] result = new BlockType[max + 1];
        for( BlockType t : types ) {
            result[t.getId()] = t;
        }
        return result;
    }
}
