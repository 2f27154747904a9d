/*
 * Wraps one clothing entity for client-side display, caching its ClothingInfo, WornBy and
 * ObjectName components along with a scene Node named after the entity id. Callers invoke
 * update(EntityData) after the entity changes. It re-reads the components and passes the current
 * ShapeInfo to setShape(), which resolves the shape name and, for the "fab" type, derives a
 * CellArrayId from it.
 */
package zenratia.client.ui.clothing;

import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.Objects;

import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.WornBy;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents a single clothing item.  
 *
 */
public class ClothingItem {

    static Logger log = LoggerFactory.getLogger(ClothingItem.class);
 
    private Entity entity;
     
    private ClothingInfo info;
    private WornBy wornBy;
    private ObjectName objectName;
    
    private ShapeInfo shape;
    private CellArrayId cellArrayId;
    private CellArray cellArray;
    
    private Node model;
    
    public ClothingItem( Entity entity ) {
        this.entity = entity;
        this.model = new Node("clothing:" + entity.getId());
    }
    
    public EntityId getId() {
        return entity.getId();
    }
    
    public ClothingInfo getClothingInfo() {
        return info;
    }
    
    public WornBy getWornBy() {
        return wornBy;
    }
    
    /**
     * Returns -1 when update() found no WornBy component; otherwise it returns that component's
     * layer.
     */
    public int getLayer() {
        return wornBy == null ? -1 : wornBy.getLayer(); 
    }
        
    public void update( EntityData ed ) {
    
        // update() must run before the getters or toString() return anything but null or -1. info
        // is read before setShape() because setShape() uses its name.
        this.info = entity.get(ClothingInfo.class);
        this.wornBy = entity.get(WornBy.class); 
        this.objectName = entity.get(ObjectName.class);
        setShape( entity.get(ShapeInfo.class), ed );        
    }

    protected void setShape( ShapeInfo shape, EntityData ed ) {
        // An equal ShapeInfo returns early, so repeated update() calls do no shape work unless the
        // shape component changed.
        if( Objects.equals(this.shape, shape) ) {
            return;
        } 
        this.shape = shape;
 
        model.setName("model:" + entity.getId() + ", " + info.getName());
         
        String shapeId = shape.getShapeName(ed);
        log.info("shapeId:" + shapeId);
    
        ShapeName shapeName = ShapeName.parse(shapeId);
        log.info("shapeName:" + shapeName);
        CellArrayId id;
        // Only shape names of type "fab" carry a cell array id in their name part; every other
        // type gives null.
        if( "fab".equals(shapeName.getType()) ) {
            id = CellArrayId.fromString(shapeName.getName());
        } else {
            id = null;
        }
        log.info("id:" + id);        
    }

    @Override
    public String toString() {
        return info.getName();
    }
}
