// Stand-in for the maker's voxel block library: one registered kind of block.
package com.simsilica.mblock;

/**
 *  A block type: its id in the BlockTypeIndex, its name, and whether it blocks movement and
 *  sight.
 */
public class BlockType {

    private final int id;
    private final BlockName name;
    private final boolean solid;
    private final boolean transparent;

    public BlockType( int id, BlockName name, boolean solid, boolean transparent ) {
        this.id = id;
        this.name = name;
        this.solid = solid;
        this.transparent = transparent;
    }

    public int getId() {
        return id;
    }

    public BlockName getName() {
        return name;
    }

    /**
     *  The key of this block's material, the name part of its BlockName.
     */
    public String getMaterialName() {
        return name.getName();
    }

    public String getShape() {
        return name.getShape();
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     *  True for a solid, non-transparent full cube: it hides the faces of its neighbors.
     */
    public boolean isOpaque() {
        return solid && !transparent && "cube".equals(getShape());
    }

    @Override
    public String toString() {
        return "BlockType[" + id + ", " + name + "]";
    }
}
