/*
 * Lemur container with two Selectors, fabric name and style variation, that together pick one
 * FabricType from FabricTypeIndex. Changing the name rebuilds the variation list.
 * updateLogicalState() then scans the index for the entry matching both selections and publishes
 * it through a VersionedHolder that callers watch via createSelectedTypeRef(). setSelectedType()
 * drives the selectors the other way, from an index to the two choices.
 */
package zenratia.client.ui.clothing;

import com.google.common.collect.Ordering;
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

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Combines the fabric and variation selectors into a single object that exposes
 *  a readref of the current FabricType.
 *
 */
public class FabricTypeSelector extends Container {

    static Logger log = LoggerFactory.getLogger(FabricTypeSelector.class);

    private VersionedList<String> names = new VersionedList<>();;
    private VersionedList<String> variations = new VersionedList<>();;
    private Selector<String> name;
    private VersionedReference<String> nameRef;
    private Selector<String> variant;
    private VersionedReference<String> variantRef;
    /**
     * Index into FabricTypeIndex, or -1 until the constructor resolves a default.
     */
    private int selectedType = -1;
    private VersionedHolder<FabricType> selectedFabricType = new VersionedHolder<>();

    public FabricTypeSelector() {
        // The field is still -1 here, so every new selector starts on linen with the natural
        // variation.
        if( selectedType == -1 ) {
            selectedType = FabricTypeIndex.findType("linen", "natural");
        }
        selectedFabricType.updateObject(FabricTypeIndex.get(selectedType));

        // Name, variant
        ElementId parentId = new ElementId("block.popup");

        // Two rows of label and selector. In this Y-major grid, labels land in column 0 and
        // selectors in column 1, with the last row and column taking spare space.
        Container selectors = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        selectors.addChild(new Label("Fabric:", parentId.child("label")));
        this.name = selectors.addChild(new Selector<>(names, parentId.child("selector")), 1);
        this.nameRef = name.createSelectedItemReference();

        selectors.addChild(new Label("Style", parentId.child("label")));
        this.variant = selectors.addChild(new Selector<>(variations, parentId.child("selector")), 1);
        this.variantRef = variant.createSelectedItemReference();

        // Set up the name and variations
        names.addAll(FabricTypeIndex.getNames());
        Collections.sort(names, Ordering.usingToString());

        // resetFields() moves the selectors to the default type. resetSelectedType() then reads
        // them back to set selectedType and the holder.
        resetFields();
        resetSelectedType();
    }

    public void setSelectedType( int selectedType ) {
        // Only moves the selectors. The published FabricType follows once updateLogicalState()
        // sees a selector reference change and calls resetSelectedType().
        if( this.selectedType == selectedType ) {
            return;
        }

        this.selectedType = selectedType;
        resetFields();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public VersionedReference<FabricType> createSelectedTypeRef() {
        return selectedFabricType.createReference();
    }
    
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        boolean changed = false;
        // A new fabric name rebuilds the variations, which can change the variant selection too.
        // Both branches lead to a single resetSelectedType() call.
        if( nameRef.update() ) {
            resetVariations(nameRef.get());
            changed = true;
        }
        if( variantRef.update() ) {
            changed = true;
        }

        if( changed ) {
            resetSelectedType();
        }
    }

    protected void resetVariations( String baseName ) {
        String original = variant.getSelectedItem();
        variations.clear();
        Collection<FabricType> vars = FabricTypeIndex.getVariations(baseName);
        for( FabricType type : vars ) {
            variations.add(type.getVariation());
        }
        Collections.sort(variations, Ordering.usingToString());

        // Keeps the previous style when the new fabric offers it, then falls back to "natural",
        // then to the first in sorted order. For example, variations [coarse, natural] without the
        // old style choose natural. An empty list leaves the selection untouched.
        if( variations.contains(original) ) {
            variant.setSelectedItem(original);
        } else if( variations.contains("natural") ) {
            variant.setSelectedItem("natural");
        } else if( !variations.isEmpty() ) {
            variant.setSelectedItem(variations.get(0));
        }
    }

    protected void resetFields() {
        FabricType selected = FabricTypeIndex.get(selectedType);
        // An index that FabricTypeIndex does not know leaves the selectors as they are.
        if( selected == null ) {
            return;
        }
        name.setSelectedItem(selected.getName());
        // Consuming the name change here keeps updateLogicalState() from rebuilding the variations
        // a second time.
        nameRef.update();
        resetVariations(selected.getName());
        variant.setSelectedItem(selected.getVariation());
    }

    protected void resetSelectedType() {
        String n = name.getSelectedItem();
        String v = variant.getSelectedItem();
        // Linear scan for the first entry whose name and variation both match, skipping null
        // slots. With no match, selectedType and the holder keep their old values.
        for( int i = 0; i < FabricTypeIndex.getTypeCount(); i++ ) {
            FabricType type = FabricTypeIndex.get(i);
            if( type == null ) {
                continue;
            }
            if( Objects.equals(n, type.getName()) 
                    && Objects.equals(v, type.getVariation()) ) {
                selectedType = i;
                selectedFabricType.updateObject(type);
                break;
            }
        }
    }
}
