// Stand-in for the maker's voxel world library: which leaves around the viewer are drawn.
package com.simsilica.mworld.view;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.TextureArray;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

/**
 *  One flag per grid cell within maxRadius of the center, kept as a texture array: one layer
 *  per y offset, one texel per x, z offset (white when rendered, black when not).
 */
public class ViewMask {

    private final Grid grid;
    private final Vec3i radius;
    private final Vec3i size;
    private final List<Image> layers = new ArrayList<>();
    private final TextureArray textures;
    private final Vec3i centerWorld = new Vec3i();

    public ViewMask( Grid grid, Vec3i maxRadius ) {
        this.grid = grid;
        this.radius = maxRadius.clone();
        this.size = new Vec3i(maxRadius.x * 2 + 1, maxRadius.y * 2 + 1, maxRadius.z * 2 + 1);
        for( int y = 0; y < size.y; y++ ) {
            ByteBuffer data = BufferUtils.createByteBuffer(size.x * size.z);
            layers.add(new Image(Image.Format.Luminance8, size.x, size.z, data, ColorSpace.Linear));
        }
        this.textures = new TextureArray(layers);
        textures.setMagFilter(Texture.MagFilter.Nearest);
        textures.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
    }

    public Vec3i getSize() {
        return size;
    }

    public Texture getMaskTextures() {
        return textures;
    }

    public void setCenterWorld( Vec3i world ) {
        centerWorld.set(world);
    }

    /**
     *  Flags the cell at the given offset (in cells) from the center; offsets beyond the
     *  radius are ignored.
     */
    public synchronized void setRendered( Vec3i offset, boolean rendered ) {
        int x = offset.x + radius.x;
        int y = offset.y + radius.y;
        int z = offset.z + radius.z;
        if( x < 0 || y < 0 || z < 0 || x >= size.x || y >= size.y || z >= size.z ) {
            return;
        }
        Image image = layers.get(y);
        image.getData(0).put(x + z * size.x, (byte)(rendered ? 0xff : 0));
        image.setUpdateNeeded();
    }
}
