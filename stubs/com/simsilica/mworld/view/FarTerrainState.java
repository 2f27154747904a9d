// Stand-in for the maker's voxel world library: the far terrain view (plain, draws nothing).
package com.simsilica.mworld.view;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.sim.Blackboard;

import java.nio.ByteBuffer;

/**
 *  Draws far terrain and fluid; a plain stand-in that keeps its settings and offers blank
 *  near and far map textures (terrain green, fluid clear).
 */
public class FarTerrainState extends AbstractViewState {

    private final VersionedHolder<Integer> fluidTriangleCount = new VersionedHolder<>(0);
    private final Texture farTerrain = blank(0x405a30ff);
    private final Texture nearTerrain = blank(0x405a30ff);
    private final Texture farFluid = blank(0);
    private final Texture nearFluid = blank(0);

    public FarTerrainState( Blackboard blackboard ) {
        super(blackboard);
    }

    private static Texture blank( int rgba ) {
        int size = 16;
        ByteBuffer data = BufferUtils.createByteBuffer(size * size * 4);
        for( int i = 0; i < size * size; i++ ) {
            data.putInt(rgba);
        }
        data.flip();
        return new Texture2D(new Image(Image.Format.RGBA8, size, size, data, ColorSpace.Linear));
    }

    public VersionedReference<Integer> getTerrainTriangleCount() {
        return getTriangleCount();
    }

    public VersionedReference<Integer> getFluidTriangleCount() {
        return fluidTriangleCount.createReference();
    }

    public Texture getFarTerrainTexture() {
        return farTerrain;
    }

    public Texture getNearTerrainTexture() {
        return nearTerrain;
    }

    public Texture getFarFluidTexture() {
        return farFluid;
    }

    public Texture getNearFluidTexture() {
        return nearFluid;
    }
}
