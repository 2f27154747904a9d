// Stand-in for the maker's voxel block library: loads the block materials set.
package com.simsilica.mblock.config;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;

/**
 *  Reads the stand-in's ".mset" text format: one material per line,
 *  {@code name matdef [Param=value ...]}, with '#' comments.  Values are read by the type the
 *  material definition gives the parameter: numbers, booleans, comma separated vectors and
 *  colors, texture asset paths.  The extra key BlendMode sets the additional render state's
 *  blend mode.  Each material is named after its key.
 */
public class MaterialRegistry {

    public static Map<String, Material> loadCompiledMaterials( AssetManager assets, InputStream in ) throws IOException {
        Map<String, Material> result = new LinkedHashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while( (line = r.readLine()) != null ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if( parts.length < 2 ) {
                throw new IOException("Bad material line:" + line);
            }
            Material mat = new Material(assets, parts[1]);
            mat.setName(parts[0]);
            for( int i = 2; i < parts.length; i++ ) {
                int eq = parts[i].indexOf('=');
                if( eq < 0 ) {
                    throw new IOException("Bad parameter:" + parts[i] + " in line:" + line);
                }
                setParam(assets, mat, parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            result.put(parts[0], mat);
        }
        return result;
    }

    protected static void setParam( AssetManager assets, Material mat, String name, String value ) throws IOException {
        if( "BlendMode".equals(name) ) {
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.valueOf(value));
            return;
        }
        MatParam def = mat.getMaterialDef().getMaterialParam(name);
        if( def == null ) {
            throw new IOException("No parameter " + name + " in " + mat.getMaterialDef().getAssetName());
        }
        String[] v = value.split(",");
        switch( def.getVarType() ) {
            case Float:
                mat.setFloat(name, Float.parseFloat(value));
                break;
            case Int:
                mat.setInt(name, Integer.parseInt(value));
                break;
            case Boolean:
                mat.setBoolean(name, Boolean.parseBoolean(value));
                break;
            case Vector2:
                mat.setVector2(name, new Vector2f(f(v, 0), f(v, 1)));
                break;
            case Vector3:
                mat.setVector3(name, new Vector3f(f(v, 0), f(v, 1), f(v, 2)));
                break;
            case Vector4:
                mat.setColor(name, new ColorRGBA(f(v, 0), f(v, 1), f(v, 2), v.length > 3 ? f(v, 3) : 1));
                break;
            case Texture2D:
                mat.setTexture(name, assets.loadTexture(value));
                break;
            default:
                throw new IOException("Unsupported parameter type " + def.getVarType() + " of " + name);
        }
    }

    private static float f( String[] values, int i ) {
        return Float.parseFloat(values[i]);
    }
}
