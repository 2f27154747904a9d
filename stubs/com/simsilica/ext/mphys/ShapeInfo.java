// Stand-in for the maker's physics extension: the component naming an entity's shape.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  An entity's shape by name (an id in the entity data's string table) and scale.
 */
public class ShapeInfo implements EntityComponent, java.io.Serializable {

    private int shapeId;
    private double scale;

    public ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(shapeName, true), scale);
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ShapeInfo) ) {
            return false;
        }
        ShapeInfo other = (ShapeInfo)o;
        return shapeId == other.shapeId && scale == other.scale;
    }

    @Override
    public int hashCode() {
        return shapeId * 31 + Double.hashCode(scale);
    }

    @Override
    public String toString() {
        return "ShapeInfo[shapeId=" + shapeId + ", scale=" + scale + "]";
    }
}
