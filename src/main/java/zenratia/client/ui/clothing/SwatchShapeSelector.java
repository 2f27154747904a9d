/*
 * Lets the user choose a swatch shape by name and shows a 16x16 preview of that shape filled with
 * the fabric that fabricRef points to. The name list follows SwatchShapeIndex order, so a list
 * position doubles as the index passed to SwatchShapeIndex.get. updateLogicalState checks each
 * frame whether the selected name or the fabric changed. On a name change, resetShape publishes
 * the new SwatchShape in a versioned holder that other code watches through createSelectedTypeRef.
 * Either change leads to repaintPreview, which rewrites the texture's pixels in place.
 */
package zenratia.client.ui.clothing;

import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.nio.ByteBuffer;

import zenratia.fabric.FabricType;
import zenratia.fabric.SwatchShape;
import zenratia.fabric.SwatchShapeIndex;

/**
 *  Picks a swatch shape from the SwatchShapeIndex and shows it cut from the currently
 *  selected fabric; exposes a reference to the selected SwatchShape.
 */
public class SwatchShapeSelector extends Container {

    /**
     * Preview texture size in pixels; the panel shows it stretched to 48x48.
     */
    private static final int PREVIEW = 16;

    private VersionedReference<FabricType> fabricRef;
    private VersionedList<String> names = new VersionedList<>();
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;
    /**
     * Other code watches this holder; only resetShape updates it.
     */
    private VersionedHolder<SwatchShape> selectedShape = new VersionedHolder<>();
    private Texture2D preview;

    public SwatchShapeSelector( VersionedReference<FabricType> fabricRef ) {
        this.fabricRef = fabricRef;

        // Names in index order, so a list position is the shape index
        for( SwatchShape s : SwatchShapeIndex.getShapes() ) {
            names.add(s.getName());
        }

        ElementId parentId = new ElementId("block.popup");
        Container selectors = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        selectors.addChild(new Label("Shape:", parentId.child("label")));
        this.shape = selectors.addChild(new Selector<>(names, parentId.child("selector")), 1);
        this.shapeRef = shape.createSelectedItemReference();

        Image image = new Image(Image.Format.RGBA8, PREVIEW, PREVIEW,
                                BufferUtils.createByteBuffer(PREVIEW * PREVIEW * 4), ColorSpace.sRGB);
        this.preview = new Texture2D(image);
        // Nearest filtering keeps each preview pixel a sharp block when stretched to 48 units.
        preview.setMagFilter(Texture.MagFilter.Nearest);
        Panel swatch = addChild(new Panel());
        swatch.setBackground(new QuadBackgroundComponent(preview));
        swatch.setPreferredSize(new Vector3f(48, 48, 0));

        // Fills the holder and paints the preview for whatever the selector starts on.
        resetShape();
    }

    public VersionedReference<SwatchShape> createSelectedTypeRef() {
        return selectedShape.createReference();
    }

    /**
     *  The index of the selected shape in the SwatchShapeIndex, -1 if none.
     */
    public int getSelectedShapeIndex() {
        String name = shape.getSelectedItem();
        // indexOf returns the first match, so shapes that share a name map to the first one's
        // index.
        return name == null ? -1 : names.indexOf(name);
    }

    public void setSelectedShapeIndex( int index ) {
        // Out-of-range indexes are ignored and leave the selection as it was.
        if( index < 0 || index >= names.size() ) {
            return;
        }
        shape.setSelectedItem(names.get(index));
        // Called directly so the holder and preview change now rather than on the next frame.
        resetShape();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( shapeRef.update() ) {
            resetShape();
        }
        if( fabricRef.update() ) {
            repaintPreview();
        }
    }

    protected void resetShape() {
        // Consuming the reference here stops updateLogicalState from running resetShape again for
        // the same change.
        shapeRef.update();
        selectedShape.updateObject(SwatchShapeIndex.get(getSelectedShapeIndex()));
        repaintPreview();
    }

    /**
     *  Paints the selected shape in the selected fabric; uncovered spots stay clear.
     */
    protected void repaintPreview() {
        SwatchShape s = selectedShape.getObject();
        FabricType fabric = fabricRef.get();
        ByteBuffer data = preview.getImage().getData(0);
        for( int y = 0; y < PREVIEW; y++ ) {
            for( int x = 0; x < PREVIEW; x++ ) {
                // Samples are taken at pixel centres: pixel 0 is at u = 0.5/16 = 0.03125 and pixel
                // 15 at u = 0.96875.
                double u = (x + 0.5) / PREVIEW;
                double v = (y + 0.5) / PREVIEW;
                int argb = 0;
                if( s != null && s.covers(u, v) ) {
                    // With no fabric selected, covered spots are opaque white.
                    argb = fabric == null ? 0xffffffff : fabric.getDiffuse().sample(u, v);
                }
                // Rows are stored one after another at 4 bytes per pixel; for example, x = 3, y =
                // 2 starts at byte (2 * 16 + 3) * 4 = 140.
                int i = (y * PREVIEW + x) * 4;
                // The packed ARGB int is split into R, G, B and then A bytes for RGBA8. Each byte
                // cast keeps only the low 8 bits of its shift.
                data.put(i, (byte)(argb >> 16));
                data.put(i + 1, (byte)(argb >> 8));
                data.put(i + 2, (byte)argb);
                data.put(i + 3, (byte)(argb >>> 24));
            }
        }
        // The buffer is written in place with absolute puts, so the image must be flagged to be
        // sent to the GPU again.
        preview.getImage().setUpdateNeeded();
    }
}
