/*
 * Edits a subassembly's scale, location and orientation. A selector picks one of four fixed
 * scales, while a Vec3dEditor and a QuatdEditor change the subassembly's location and orientation
 * objects in place. setSubassembly loads all three from the subassembly. Each frame
 * updateLogicalState writes a newly chosen scale through setScale and bumps the holder's version
 * once if the scale, location or rotation moved, so createReference users are told.
 */
package zenratia.client.ui.assembly;

import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.TbtQuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;

import zenratia.assembly.Subassembly;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Edits all config from the selected subassembly.
 *
 */
public class SubassemblyEditor extends Container {

    static Logger log = LoggerFactory.getLogger(SubassemblyEditor.class);

    private VersionedHolder<Subassembly> subassembly = new VersionedHolder<Subassembly>();

    /**
     * Shared by every instance; each entry pairs the text shown with the scale factor, halving
     * from 0.25 down to 0.03125.
     */
    private static VersionedList<Scale> availableScales = new VersionedList(Arrays.asList(new Scale[] { new Scale("25 cm", 0.25),
                                                                        new Scale("12.5 cm", 0.125), new Scale("6.25 cm", 0.0625), new Scale("3.125 cm", 0.03125)}));

    private Selector<Scale> scale;
    private VersionedReference<Scale> scaleRef;

    private Vec3dEditor locEditor;
    private VersionedReference<Vec3d> locRef;
    private QuatdEditor rotEditor;
    private VersionedReference<Quatd> rotRef;

    public SubassemblyEditor() {

        // Default subassembly panel

        Container properties = addChild(new Container());
        properties.addChild(new Label("Scale:"));

        // The selector shows each entry through Scale.toString, which is its name.
        scale = properties.addChild(new Selector(availableScales), 1);        
        scaleRef = scale.createSelectedItemReference();

        TbtQuadBackgroundComponent bg = TbtQuadBackgroundComponent.create( "/Interface/drawn-box-64.png", 
                   0.25f, 10, 10, 53, 53, 1f, false);
        bg.setMargin( 0, 3 );

        // location + orientation

        Label label = addChild(new Label("Location:"));
        label.setFontSize(18);        
        // Same ranges as a joint's end location: ±1.25 on x and z and -0.25 to 2.5 on y, in 0.005
        // steps.
        locEditor = addChild(new Vec3dEditor(Vec3dEditor.createModel(-1.25, 1.25, 0.005, 0.001, 0),
                                             Vec3dEditor.createModel(-0.25, 2.5, 0.005, 0.001, 0),
                                             Vec3dEditor.createModel(-1.25, 1.25, 0.005, 0.001, 0),
                                             "%.3f", 80, 10));
        locRef = locEditor.createReference();
        locEditor.setBorder(bg);
        label = addChild(new Label("Orientation:"));
        label.setFontSize(18);
        rotEditor = addChild(new QuatdEditor(Vec3dEditor.createModel(-180, 180, 0.5, 0.1, 0),
                                             Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                             Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                             "%.1f", 80));
        rotRef = rotEditor.createReference();
        // Cloned because the location editor already carries bg.
        rotEditor.setBorder(bg.clone());
    }

    /**
     * Same-object calls return early, so the version stays and the fields are not reloaded.
     */
    public void setSubassembly( Subassembly sub ) {
        if( subassembly.getObject() == sub ) {
            return;
        }
        subassembly.setObject(sub);
        resetFields(sub); 
    }

    public VersionedReference<Subassembly> createReference() {
        return subassembly.createReference();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( subassembly.getObject() == null )
            return;

        Subassembly sub = subassembly.getObject();

        boolean changed = false;
        // A cleared selection writes nothing. A selection made by resetFields also lands here when
        // it changes the selected item, so that entry's exact value is written back; e.g. 0.1252
        // becomes 0.125.
        if( scaleRef.update() ) {
            Scale s = scale.getSelectedItem();
            if( s != null ) {
                sub.setScale(s.value);
                changed = true;
            }        
        }

        if( locRef.update() ) {
            // Already set inside the vec3d editor... the returned value
            // isn't a new reference.
            changed = true;        
        }
        if( rotRef.update() ) {
            // Already set inside the quat editor... the returned value
            // isn't a new reference.
            changed = true;        
        }
        
        // One version bump per frame, however many fields changed.
        if( changed ) {
            subassembly.incrementVersion();
        }
    }

    /**
     * Matches within 0.001, e.g. 0.1252 finds the 12.5 cm entry, while 0.2 finds none and returns
     * null.
     */
    protected Scale findScale( double value ) {
        for( Scale s : availableScales ) {
            if( Math.abs(value - s.value) < 0.001 ) {
                return s;
            }
        }
        return null;
    }

    protected void resetFields( Subassembly sub ) {
        // With no subassembly the location and orientation editors let go of the old one's too.
        if( sub == null ) {
            locEditor.setObject(null);
            rotEditor.setObject(null);
            return;
        }
        // A scale with no entry within 0.001 passes null to the selector.
        scale.setSelectedItem(findScale(sub.getScale()));
        Vec3d loc = sub.getLocation();
        locEditor.setObject(loc);
        Quatd rot = sub.getOrientation();
        rotEditor.setObject(rot);        
    }

    /**
     * Set once in the constructor; value is read by findScale and updateLogicalState, name by
     * toString.
     */
    private static class Scale {
        private String name;
        private double value;
        
        public Scale( String name, double value ) {
            this.name = name;
            this.value = value;
        }
        
        public String toString() {
            return name;
        }
    }
}
