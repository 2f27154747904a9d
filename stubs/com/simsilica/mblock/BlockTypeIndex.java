// Stand-in for the maker's voxel block library: the global table of block types.
package com.simsilica.mblock;

import com.simsilica.mblock.io.BlockTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Global table of block types by id; id 0 is empty space.  Unless initialize() was called it
 *  loads the resource /blocks.bset on first use.
 */
public class BlockTypeIndex {

    static Logger log = LoggerFactory.getLogger(BlockTypeIndex.class);

    public static final String DEFAULT_RESOURCE = "/blocks.bset";

    private static BlockType[] types;

    public static synchronized void reset() {
        types = null;
    }

    public static synchronized void initialize( BlockTypeData data ) {
        types = data.toArray();
    }

    /**
     *  All types indexed by id, with null at 0 and at unused ids.
     */
    public static synchronized BlockType[] getTypes() {
        if( types == null ) {
            try {
                initialize(BlockTypeData.load(DEFAULT_RESOURCE));
            } catch( Exception e ) {
                log.error("No block types loaded from " + DEFAULT_RESOURCE, e);
                types = new BlockType[1];
            }
        }
        return types;
    }

    public static BlockType get( int id ) {
        BlockType[] array = getTypes();
        if( id < 0 || id >= array.length ) {
            return null;
        }
        return array[id];
    }

    /**
     *  Returns the id of the named type, or -1 when there is none.
     */
    public static int findType( BlockName name ) {
        for( BlockType type : getTypes() ) {
            if( type != null && type.getName().equals(name) ) {
                return type.getId();
            }
        }
        return -1;
    }

    public static boolean isOpaque( int id ) {
        BlockType type = get(id);
        return type != null && type.isOpaque();
    }
}
