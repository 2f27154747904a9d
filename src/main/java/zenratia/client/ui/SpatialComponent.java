/*
 * Puts the model under a wrapper node of its own, so this component can scale and move it without
 * touching the model's transform, and sizes itself from the model's bounds.
 * calculatePreferredSize() and reshape() both work out the bounds and the fit scale again on each
 * call, so a model whose geometry changes is picked up at the next layout. The setters only store
 * a value and invalidate, which brings on that next layout. In reshape() the model takes a slot
 * set by its alignment. For left or right alignment, reshape() also shrinks the area it passes on,
 * so the component after it lays out beside the model.
 */
package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.core.AbstractGuiComponent;

/**
 *  A GUI component that shows a 3D model, for example as a button icon.  The
 *  model is shrunk (never grown) to fit the max size and placed beside the text
 *  like an icon; its own transform is left alone.
 */
public class SpatialComponent extends AbstractGuiComponent {

    private final Spatial spatial;
    /**
     * Holds the fit scale and position, so the model's own transform stays as the caller set it.
     */
    private final Node wrapper = new Node("SpatialComponent");
    private final Vector3f margin = new Vector3f();
    /**
     * Null means no limit, so fit() keeps a scale of 1.
     */
    private Vector3f maxSize;
    private HAlignment hAlign = HAlignment.Left;

    public SpatialComponent( Spatial spatial ) {
        this.spatial = spatial;
    }

    public void setMargin( float x, float y, float z ) {
        margin.set(x, y, z);
        invalidate();
    }

    public void setMaxSize( float x, float y, float z ) {
        this.maxSize = new Vector3f(x, y, z);
        invalidate();
    }

    public void setHAlignment( HAlignment hAlign ) {
        this.hAlign = hAlign;
        invalidate();
    }

    @Override
    protected void onAttach( Node node ) {
        wrapper.attachChild(spatial);
        node.attachChild(wrapper);
    }

    @Override
    protected void onDetach( Node node ) {
        // The model stays a child of the wrapper, so the next attach shows it again.
        wrapper.removeFromParent();
    }

    /** The model's bounds in its parent's space, or null if it has no geometry yet. */
    private static BoundingBox getBounds( Spatial s ) {
        BoundingVolume local = null;
        if( s instanceof Geometry ) {
            Geometry g = (Geometry)s;
            if( g.getMesh() != null && g.getMesh().getBound() != null ) {
                local = g.getMesh().getBound();
            }
        } else if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                BoundingBox b = getBounds(child);
                if( b != null ) {
                    // The first child with bounds is taken as is, and each later one is merged in.
                    // Children without geometry are skipped.
                    local = local == null ? b : local.merge(b);
                }
            }
        }
        if( local == null ) {
            return null;
        }
        // Moves the bounds into the parent's space. At the top level this means the model's own
        // scale, rotation and translation count toward its fitted size.
        BoundingVolume result = local.transform(s.getLocalTransform(), null);
        if( result instanceof BoundingBox ) {
            return (BoundingBox)result;
        }
        // A transform that gives some other kind of volume is merged into a new box, so callers
        // always get a BoundingBox.
        BoundingBox box = new BoundingBox();
        box.mergeLocal(result);
        return box;
    }

    /** Scale to apply to the model and its scaled size. */
    private float fit( BoundingBox box, Vector3f sizeStore ) {
        // The extent is half the size, so it is doubled.
        Vector3f size = box.getExtent(null).multLocal(2);
        // The scale starts at 1 and can only go down. Example: a box 4 x 1 x 1 with a max of 2 x 2
        // x 2 gives 2 / 4 = 0.5, and a scaled size of 2 x 0.5 x 0.5.
        float scale = 1;
        if( maxSize != null ) {
            if( size.x > maxSize.x ) scale = Math.min(scale, maxSize.x / size.x);
            if( size.y > maxSize.y ) scale = Math.min(scale, maxSize.y / size.y);
            if( size.z > maxSize.z ) scale = Math.min(scale, maxSize.z / size.z);
        }
        sizeStore.set(size).multLocal(scale);
        return scale;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        BoundingBox box = getBounds(spatial);
        Vector3f s = new Vector3f();
        if( box != null ) {
            fit(box, s);
        }
        // A centered model shares its width with the text, so the larger width wins. Otherwise the
        // model sits beside the text and its width plus both margins is added.
        if( hAlign == HAlignment.Center ) {
            size.x = Math.max(size.x, s.x + margin.x * 2);
        } else {
            size.x += s.x + margin.x * 2;
        }
        size.y = Math.max(size.y, s.y + margin.y * 2);
        size.z = Math.max(size.z, s.z + margin.z * 2);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        BoundingBox box = getBounds(spatial);
        Vector3f s = new Vector3f();
        // With no bounds the size stays zero, so only the margins take up room.
        float scale = box == null ? 1 : fit(box, s);
        float x;
        // x is the left edge of the model's slot.
        switch( hAlign ) {
            case Right: x = pos.x + size.x - margin.x - s.x; break;
            case Center: x = pos.x + (size.x - s.x) * 0.5f; break;
            default: x = pos.x + margin.x; break;
        }
        if( box != null ) {
            // Put the model's scaled bounds center in the middle of its box
            Vector3f center = box.getCenter().mult(scale);
            wrapper.setLocalScale(scale);
            // The model is centered vertically in the area, since GUI y runs down from pos.y, and
            // it sits one margin plus half its depth in front of pos.z.
            wrapper.setLocalTranslation(x + s.x * 0.5f - center.x,
                                        pos.y - size.y * 0.5f - center.y,
                                        pos.z + margin.z + s.z * 0.5f - center.z);
        }
        // Example: an area 100 wide at x = 0, with a model 20 wide and margin 2. Left alignment
        // moves pos.x to 24 and leaves 76. Right alignment leaves 76 at x = 0.
        if( hAlign == HAlignment.Left ) {
            pos.x += s.x + margin.x * 2;
            size.x = Math.max(0, size.x - s.x - margin.x * 2);
        } else if( hAlign == HAlignment.Right ) {
            size.x = Math.max(0, size.x - s.x - margin.x * 2);
        }
    }
}
