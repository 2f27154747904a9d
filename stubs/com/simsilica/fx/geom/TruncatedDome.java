// Stand-in for the maker's effects library: a dome mesh open at the top.
package com.simsilica.fx.geom;

import com.jme3.math.FastMath;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 *  A half sphere of outerRadius around the origin, rising from y 0, cut where its ring radius
 *  reaches innerRadius (0 closes it at the top).  Texture v runs 0 at the rim to 1 at the top.
 *  Faces point inward when insideView is set.
 */
public class TruncatedDome extends Mesh {

    public TruncatedDome( float innerRadius, float outerRadius, int radialSamples, int planes, boolean insideView ) {
        float topAngle = FastMath.acos(Math.min(1, innerRadius / outerRadius));
        int ring = radialSamples + 1;
        FloatBuffer pos = BufferUtils.createFloatBuffer(ring * (planes + 1) * 3);
        FloatBuffer norm = BufferUtils.createFloatBuffer(ring * (planes + 1) * 3);
        FloatBuffer tex = BufferUtils.createFloatBuffer(ring * (planes + 1) * 2);
        for( int p = 0; p <= planes; p++ ) {
            float elevation = topAngle * p / planes;
            float r = FastMath.cos(elevation);
            float y = FastMath.sin(elevation);
            for( int i = 0; i < ring; i++ ) {
                float a = FastMath.TWO_PI * i / radialSamples;
                float x = r * FastMath.cos(a);
                float z = r * FastMath.sin(a);
                pos.put(x * outerRadius).put(y * outerRadius).put(z * outerRadius);
                float sign = insideView ? -1 : 1;
                norm.put(x * sign).put(y * sign).put(z * sign);
                tex.put((float)i / radialSamples).put((float)p / planes);
            }
        }
        ShortBuffer idx = BufferUtils.createShortBuffer(radialSamples * planes * 6);
        for( int p = 0; p < planes; p++ ) {
            for( int i = 0; i < radialSamples; i++ ) {
                short a = (short)(p * ring + i);
                short b = (short)(a + 1);
                short c = (short)(a + ring);
                short d = (short)(c + 1);
                // Counter-clockwise as seen from the side the faces point to.
                if( insideView ) {
                    idx.put(a).put(b).put(c).put(b).put(d).put(c);
                } else {
                    idx.put(a).put(c).put(b).put(b).put(c).put(d);
                }
            }
        }
        setBuffer(Type.Position, 3, pos);
        setBuffer(Type.Normal, 3, norm);
        setBuffer(Type.TexCoord, 2, tex);
        setBuffer(Type.Index, 3, idx);
        updateBound();
    }
}
