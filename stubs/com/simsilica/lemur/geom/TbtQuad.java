// Stand-in for the GUI toolkit's TbtQuad: a nine-slice ("three by three") quad mesh.
package com.simsilica.lemur.geom;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer.Type;

/**
 *  A 3x3 grid of quads over an image: the corners keep their pixel size (times
 *  the scale) while the edges and middle stretch to the width and height.
 *  (x1, y1) and (x2, y2) are the inner corners in image pixels, from the bottom left.
 */
public class TbtQuad extends Mesh {

    private final int x1, y1, x2, y2, imageWidth, imageHeight;
    private final float scale;
    private float width, height;

    public TbtQuad( float width, float height, int x1, int y1, int x2, int y2,
                    int imageWidth, int imageHeight, float scale ) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.scale = scale;
        updateSize(width, height);
    }

    public void updateSize( float width, float height ) {
        this.width = width;
        this.height = height;
        float[] xs = { 0, x1 * scale, width - (imageWidth - x2) * scale, width };
        float[] ys = { 0, y1 * scale, height - (imageHeight - y2) * scale, height };
        float[] us = { 0, (float)x1 / imageWidth, (float)x2 / imageWidth, 1 };
        float[] vs = { 0, (float)y1 / imageHeight, (float)y2 / imageHeight, 1 };
        float[] pos = new float[16 * 3];
        float[] tex = new float[16 * 2];
        float[] norm = new float[16 * 3];
        for( int j = 0; j < 4; j++ ) {
            for( int i = 0; i < 4; i++ ) {
                int v = j * 4 + i;
                pos[v * 3] = xs[i];
                pos[v * 3 + 1] = ys[j];
                tex[v * 2] = us[i];
                tex[v * 2 + 1] = vs[j];
                norm[v * 3 + 2] = 1;
            }
        }
        short[] idx = new short[9 * 6];
        int n = 0;
        for( int j = 0; j < 3; j++ ) {
            for( int i = 0; i < 3; i++ ) {
                short a = (short)(j * 4 + i);
                short b = (short)(a + 1);
                short c = (short)(a + 5);
                short d = (short)(a + 4);
                idx[n++] = a; idx[n++] = b; idx[n++] = c;
                idx[n++] = a; idx[n++] = c; idx[n++] = d;
            }
        }
        setBuffer(Type.Position, 3, pos);
        setBuffer(Type.TexCoord, 2, tex);
        setBuffer(Type.Normal, 3, norm);
        setBuffer(Type.Index, 3, idx);
        updateBound();
    }
}
