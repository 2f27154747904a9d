package zenratia.client.ui.bp;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import java.util.Collections;
import java.util.Objects;

/**
 *  The "Block Palette": picks a block type from the BlockTypeIndex by material and shape and
 *  exposes a reference to the selected BlockType.  Rotating steps through the shapes the
 *  selected material comes in.
 */
public class BlockTypeSelector extends Container {

    private VersionedList<String> names = new VersionedList<>();
    private VersionedList<String> shapes = new VersionedList<>();
    private Selector<String> name;
    private VersionedReference<String> nameRef;
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;
    private int selectedType = 0;
    private VersionedHolder<BlockType> selectedBlockType = new VersionedHolder<>();

    public BlockTypeSelector() {
        super(new ElementId("window"));

        // Start on the lowest registered type
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null ) {
                if( !names.contains(type.getMaterialName()) ) {
                    names.add(type.getMaterialName());
                }
                // Id 0 doubles as "not chosen", so the first non-null type with a nonzero id is
                // taken.
                if( selectedType == 0 ) {
                    selectedType = type.getId();
                }
            }
        }
        Collections.sort(names);

        ElementId parentId = new ElementId("block.popup");
        addChild(new Label("Block Palette:", new ElementId("window.title")));
        Container selectors = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        selectors.addChild(new Label("Block:", parentId.child("label")));
        this.name = selectors.addChild(new Selector<>(names, parentId.child("selector")), 1);
        this.nameRef = name.createSelectedItemReference();
        selectors.addChild(new Label("Shape:", parentId.child("label")));
        this.shape = selectors.addChild(new Selector<>(shapes, parentId.child("selector")), 1);
        this.shapeRef = shape.createSelectedItemReference();

        // Fills the shapes and shows the starting type; without this call the shape list would
        // stay empty until the material changes.
        resetFields();
    }

    /**
     *  Selects the type by id and shows it in the selectors; unknown ids are ignored.
     */
    public void setSelectedType( int selectedType ) {
        // The same id or an unknown id leaves the selectors and the reference as they are.
        if( this.selectedType == selectedType || BlockTypeIndex.get(selectedType) == null ) {
            return;
        }
        this.selectedType = selectedType;
        resetFields();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public VersionedReference<BlockType> createSelectedTypeRef() {
        return selectedBlockType.createReference();
    }

    /**
     *  Turns the block by delta steps through its material's shapes, wrapping at either end.
     */
    public void adjustRotation( int delta ) {
        int count = shapes.size();
        // With fewer than two shapes there is nothing to turn to.
        if( delta == 0 || count < 2 ) {
            return;
        }
        // A selection that is not in the list counts as index 0. Example: 4 shapes, index 0 and
        // delta -1 give floorMod(-1, 4) = 3, the last shape.
        int i = Math.max(0, shapes.indexOf(shape.getSelectedItem()));
        shape.setSelectedItem(shapes.get(Math.floorMod(i + delta, count)));
        // Updates now; next frame's shapeRef change looks up the same type again.
        resetSelectedType();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        boolean changed = false;
        // A new material refills the shapes before the lookup.
        if( nameRef.update() ) {
            resetShapes(nameRef.get());
            changed = true;
        }
        if( shapeRef.update() ) {
            changed = true;
        }
        if( changed ) {
            resetSelectedType();
        }
    }

    protected void resetShapes( String material ) {
        // Keeps the current shape if the new material has it, else takes the first.
        String original = shape.getSelectedItem();
        shapes.clear();
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null && type.getMaterialName().equals(material) && !shapes.contains(type.getShape()) ) {
                shapes.add(type.getShape());
            }
        }
        Collections.sort(shapes);
        if( shapes.contains(original) ) {
            shape.setSelectedItem(original);
        } else if( !shapes.isEmpty() ) {
            shape.setSelectedItem(shapes.get(0));
        }
    }

    protected void resetFields() {
        BlockType selected = BlockTypeIndex.get(selectedType);
        if( selected == null ) {
            return;
        }
        name.setSelectedItem(selected.getMaterialName());
        // Consumes the change so the next frame does not refill the shapes again.
        nameRef.update();
        resetShapes(selected.getMaterialName());
        // Set after resetShapes, which may have picked a different shape.
        shape.setSelectedItem(selected.getShape());
        // Consumed for the same reason as nameRef.
        shapeRef.update();
        selectedBlockType.updateObject(selected);
    }

    /**
     * Takes the first type with both the shown material and the shown shape; with no match the
     * previous selection and reference stay.
     */
    protected void resetSelectedType() {
        String n = name.getSelectedItem();
        String s = shape.getSelectedItem();
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null && Objects.equals(n, type.getMaterialName()) && Objects.equals(s, type.getShape()) ) {
                selectedType = type.getId();
                selectedBlockType.updateObject(type);
                return;
            }
        }
    }
}
