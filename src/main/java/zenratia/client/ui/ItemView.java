package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.io.BlocksFileFormat;

import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A view of an item's model, sized to fit inventory slots.
 *
 */
public class ItemView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemView.class);

    private int cellSize = 5;
    private ContainerViewState parent;
    private Entity entity;
    private ItemType type;
    private Node model;
    private Vector3f overlayPosition = new Vector3f();
    private float overlayScale = 1;
    
    public ItemView( ContainerViewState parent, Entity entity ) {
        this.parent = parent;
        this.entity = entity;
        
        EntityData ed = parent.getEntityData();
        EntityId id = entity.getId();
        ShapeInfo shape = ed.getComponent(id, ShapeInfo.class);
        String modelName = shape.getShapeName(ed);        
        ObjectVolume objectVolume = ed.getComponent(id, ObjectVolume.class);
        ContainerVolume containerVolume = ed.getComponent(id, ContainerVolume.class);
        String displayName = modelName + ":" + id;
        
        ObjectName objectName = ed.getComponent(id, ObjectName.class);
        if( objectName != null ) {
            displayName = objectName.getName(ed);
        } else {
            Name name = ed.getComponent(id, Name.class);
            if( name != null ) {
                displayName = name.getName();
            }    
        }
        
        
        // Containers use the no-top version of the model
        if( containerVolume != null ) {    
            // Only the first ".blocks" text in the name matters here, for example "chest.blocks"
            // becomes "chest-notop.blocks".
            modelName = modelName.replace(".blocks", "-notop.blocks");
        }
        
        CellArray cells;
        try {
            cells = BlocksFileFormat.loadCellArray(modelName);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading:" + modelName, e);
        }
        
        Quatd orientation = new Quatd();
        Vec3d translation = new Vec3d();
        double scale = 1.0;    
        double area = 1.0;
        
        int xSlots = 1;
        int ySlots = 1;
 
        // Work with the object size scaled up by 100
        double scaleFactor = 100;
        // Sizes are multiplied by 100 so that they compare to cellSize (5). For example, a 0.3 x
        // 0.2 x 0.1 object becomes 30 x 20 x 10.
        Vec3d scaledSize = objectVolume.getSize().mult(scaleFactor);
        log.info("scaled size:" + scaledSize);
        
        double volume = scaledSize.x * scaledSize.y * scaledSize.z;        
        
        if( containerVolume != null ) {
            // Containers are shown standing straight up
            orientation.fromAngles(FastMath.HALF_PI, 0, 0);
            
            // Put it down so it sits on its Y plane after the
            // Z plane has been rotated up.
            translation.z -= objectVolume.getSize().y;
            
            // Compute the area based on the face being shown
            area = scaledSize.x * scaledSize.z;
                                
            // Scale so that it matches the desired volume
            double areaScale = Math.sqrt(volume/area);
            // The area scale makes the shown face's area equal volume^(2/3)-style coverage: with
            // area A and volume V, a face of A*(V/A) matches V. For example, V=6000 and A=300
            // gives areaScale sqrt(20) ≈ 4.47.
            scale = shape.getScale() * areaScale * scaleFactor;
                
            // Fit into our slots
            double itemX = objectVolume.getSize().x * areaScale * scaleFactor;
            double itemY = objectVolume.getSize().z * areaScale * scaleFactor;
            
            // Containers use floor, so a partial slot is dropped, but there is always at least one
            // slot in each direction.
            xSlots = Math.max(1, (int)Math.floor(itemX/cellSize));
            ySlots = Math.max(1, (int)Math.floor(itemY/cellSize));            
        } else {
            double maxX = 0;
            double maxY = 0;
       
            // map[0] is the axis index (0=x, 1=y, 2=z) that the branches below treat as the first
            // axis and map[1] as the second; the third is the depth.
            int[] map = parent.sortAxes(scaledSize);
            
            log.info("size:" + scaledSize + "  axes:" + map[0] + ", " + map[1] + ", " + map[2]);
            
            if( map[0] == 1 ) {
                // In this orientation we use x and y as our dimensions
                if( map[1] == 0 ) {
                    // x, y
                    area = scaledSize.x * scaledSize.y;
                    maxX = scaledSize.x;
                    maxY = scaledSize.y;
                } else {
                    // z, y
                    
                    // rotate 90 degrees about y
                    log.info("y,z rotate 90 around y");
                    orientation.fromAngles(0, FastMath.HALF_PI, 0);  
                    
                    area = scaledSize.z * scaledSize.y;
                    maxX = scaledSize.z;
                    maxY = scaledSize.y;
                 
                    translation.z += objectVolume.getSize().x;
                }
                
                // Then we also shift it down on y
                translation.y -= objectVolume.getSize().y;
            } else if( map[0] == 2 ) {
                log.info("z rotate 90 around x");
                orientation.fromAngles(-FastMath.HALF_PI, FastMath.PI, 0);
                
                if( map[1] == 0 ) {
                    // x, z
                    area = scaledSize.x * scaledSize.z;
                    maxX = scaledSize.x;
                    maxY = scaledSize.z;
                } else {
                    // y, z
                    // rotate 90 degrees about y
                    log.info("z,y rotate 90 around y");
                    // The Y rotation is applied after the X/Z rotation set above, so the object is
                    // first laid down and then turned.
                    orientation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(orientation);
                    area = scaledSize.z * scaledSize.y;
                    maxX = scaledSize.y;
                    maxY = scaledSize.z;
                }
            } else {
                log.info("x rotate 90 around z");                
                
                if( map[1] == 1 ) {
                    // y, x
                    area = scaledSize.x * scaledSize.y;
                    maxX = scaledSize.y;
                    maxY = scaledSize.x;
                } else {
                    // z, x
                    // rotate 90 degrees about y
                    
                    log.info("x,z rotate 90 around y");
                    orientation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0).mult(orientation);
                    area = scaledSize.x * scaledSize.z;
                    maxX = scaledSize.z;
                    maxY = scaledSize.x;
                }
            }
            
            // Adjust the area by the shape scale
            double calcArea = area * (Math.round(shape.getScale() * scaleFactor));
            
            // Scale so that it matches the desired volume.
            scale = Math.sqrt(volume/calcArea);            
            log.info("totalVolume:" + volume + "  area:" + area + "  adjustedArea:" + calcArea + "  areaScale:" + scale);
            
            // Make it smaller to fit into our slots
            maxX *= scale;
            maxY *= scale;
            
            scale = shape.getScale() * scale * scaleFactor;
            
            // Plain items round rather than floor, so 7.4/5 gives 1 slot and 7.6/5 gives 2, with a
            // minimum of 1.
            xSlots = Math.max(1, (int)Math.round(maxX/cellSize));
            ySlots = Math.max(1, (int)Math.round(maxY/cellSize));
            
            log.info("width:" + maxX + "  height:" + maxY + "  itemScale:" + scale + "  xSlots:" + xSlots + "  ySlots:" + ySlots);
            
            
            // Now that we have X,Y slot counts, adjust this so that
            // it fills that slot count exactly
            double actualWidth = xSlots * cellSize;
            double actualHeight = ySlots * cellSize;
            double xFactor = actualWidth / maxX;
            double yFactor = actualHeight / maxY;
            
            // Takes the smaller factor so the model fits both directions. For example, 2x1 slots
            // for a 12x4 item gives factors 10/12 and 5/4, so 0.833 is used.
            double slotScale = Math.min(xFactor, yFactor);
            
            // Scale our scale to match
            scale *= slotScale;
            
            // Apply a generic 0.9 scaling to it to pull in the sides a little.
            scale *= 0.9f;

        }
        
        type = new ItemType(xSlots, ySlots, scale, orientation, translation);
         
        // Generate and position the model
        Node root = new Node("Parts:" + id);
        
        parent.getGeomFactory().generateBlocks(root, cells, 
                                               new ConstantCellData(LightUtils.DIRECT_SUN), 
                                               true);
        
        // Carve the generated geometry
        GeomUtils.carve(root, 0.125f);
            
        root.setLocalScale((float)scale);
        root.setLocalRotation(orientation.toQuaternion());                                                

        // Now compute our translation so that it sits within
        // the bounds of its slots.
        double width = xSlots * cellSize;
        double height = ySlots * cellSize;
        
        // Bounds are read after the scale and rotation are set, so the centering offsets are
        // computed in the final model space.
        BoundingBox b = (BoundingBox)root.getWorldBound();
        Vector3f center = b.getCenter();
        double offsetX = width * 0.5 - center.x;
        double offsetY = height * 0.5 - center.y;
        
        double offsetZ = 0;
        if( containerVolume != null ) {
            // Containers are lined up by their top Z and other items by their bottom Z, which
            // follows the opposite Z direction used for their orientation.
            offsetZ = -b.getMax(null).z;
        } else {
            offsetZ = -b.getMin(null).z;
        }    
        
        root.move((float)offsetX, (float)offsetY, (float)offsetZ);              
        // Moves the model down by its full height so the slot block hangs below the item view's
        // origin, matching overlayPosition.y = -height/2.
        root.move(0, (float)-height, 0);            
        
        this.overlayPosition.x = (float)(width * 0.5);
        this.overlayPosition.y = (float)(-height * 0.5);
        this.overlayPosition.z = b.getZExtent() * 2;
        
        // The overlay scale is capped at 2 and follows the smaller slot count. The slot counts are
        // always at least 1, so the 0.1 fallback is never reached.
        float overlayScale = Math.min(2, Math.min(xSlots, ySlots));
        if( overlayScale != 0 ) {
            this.overlayScale = overlayScale;
        } else {
            this.overlayScale = 0.1f;
        }
        
        // Wrap the parts in an object node tagged with the entity id
        Node objectNode = new Node("Object:" + id);
        objectNode.attachChild(root);
        // The "oid" user data lets a picked spatial be mapped back to its entity.
        objectNode.setUserData("oid", id.getId());	
        
        this.model = objectNode;
        
        model.setUserData("objectName", displayName);        
        
        attachChild(model);
    }
    
    public Spatial getModel() {
        return model;
    }
    
    public ItemType getItemType() {
        return type;
    }
    
    public Vector2f getItemSize() {
        return new Vector2f(type.getXSlots() * cellSize, type.getYSlots() * cellSize);
    }
    
    public void addOverlay( Spatial overlay ) {
        // Overlays are taken to be 32 units wide. The scale maps them onto cellSize per slot, then
        // the move by ±16*scale centers them on overlayPosition.
        float scale = this.overlayScale * cellSize / 32f;
        overlay.setLocalTranslation(overlayPosition);
        overlay.setLocalScale(scale);
        
        // Center it
        overlay.move(-16 * scale, 16 * scale, 0);
        this.model.attachChild(overlay);
    }
    
    public void removeOverlay( Spatial overlay ) {
        this.model.detachChild(overlay);
    }
    
    public void runAction( String action, Object... args ) {
        parent.getGameSession().runAction(entity.getId(), action, args);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this)
                + "[entity:" + entity + "]";
    }
}
