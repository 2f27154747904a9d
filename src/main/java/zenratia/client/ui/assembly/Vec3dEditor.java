/*
 * Edits a Vec3d through three labeled x, y and z spinners in a single row. setObject takes the
 * vector and copies its components into the spinners; from then on updateLogicalState writes each
 * spinner change straight into that same vector and bumps the holder's version once per frame. The
 * static helpers build the ranged spinner models and formatted double spinners that QuatdEditor,
 * JointEditor, SubassemblyEditor and JointDurationEditor also use.
 */
package zenratia.client.ui.assembly;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Editor for Vec3d objects.
 *
 */
public class Vec3dEditor extends Container implements VersionedObject<Vec3d> {

    static Logger log = LoggerFactory.getLogger(Vec3dEditor.class);

    public static final String ELEMENT_ID = "vec3dEditor";

    /**
     * Holds the vector being edited; while it is null the spinners can still move but nothing is
     * written.
     */
    private VersionedHolder<Vec3d> value = new VersionedHolder<Vec3d>();

    private Spinner<Double> xSpinner;
    private VersionedReference<Double> xRef;
    private Spinner<Double> ySpinner;
    private VersionedReference<Double> yRef;
    private Spinner<Double> zSpinner;
    private VersionedReference<Double> zRef;
    
    public Vec3dEditor( SequenceModel<Double> xModel,
                        SequenceModel<Double> yModel,
                        SequenceModel<Double> zModel,
                        String format, float minSpinnerWidth, float textSpacing ) { 
        super(new SpringGridLayout(Axis.X, Axis.Y, FillMode.None, FillMode.None), 
              true,
              new ElementId(ELEMENT_ID).child("container"), null);

        // Label style ids hang off this container's id, so these labels can be styled apart from
        // others.
        ElementId labelId = getElementId().child("label");

        // textSpacing becomes left padding before each label, keeping it apart from the spinner
        // before it.
        addChild(new Label("x:", labelId)).setInsets(new Insets3f(0, textSpacing, 0, 0));
        xSpinner = addChild(createDoubleSpinner(xModel, format));
        // The spinner's width is raised to at least minSpinnerWidth and then fixed, e.g. a natural
        // 60 with a minimum of 80 becomes 80.
        Vector3f pref = xSpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        xSpinner.setPreferredSize(pref);
        xRef = xSpinner.getModel().createReference();
        
        addChild(new Label("y:", labelId)).setInsets(new Insets3f(0, textSpacing, 0, 0));
        ySpinner = addChild(createDoubleSpinner(yModel, format));
        pref = ySpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        ySpinner.setPreferredSize(pref);
        yRef = ySpinner.getModel().createReference();
        
        addChild(new Label("z:", labelId)).setInsets(new Insets3f(0, textSpacing, 0, 0));
        zSpinner = addChild(createDoubleSpinner(zModel, format));
        pref = zSpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        zSpinner.setPreferredSize(pref);
        zRef = zSpinner.getModel().createReference();
    }
    
    public static Spinner<Double> createDoubleSpinner( double min, double max, double step, 
                                                double precision, double initialValue, String format ) {
        // Same as createModel followed by the model overload below, with the initial value given
        // here.
        SequenceModel<Double> model = SequenceModels.rangedSequence(new DefaultRangedValueModel(min, max, initialValue), step, precision);             
        // Shows the value through the given format, e.g. "%.3f" turns 0.5 into 0.500; typed text
        // is read back by doubleEditor using the same format.
        DefaultValueRenderer<Double> renderer = ValueRenderers.formattedRenderer(format, "error");
        Spinner<Double> result = new Spinner(model, renderer);
        result.setValueEditor(ValueEditors.doubleEditor(format)); 
        return result;
    }

    public static SequenceModel<Double> createModel( double min, double max, double step, 
                                                double precision, double initialValue ) {
        // min and max bound the value and step is what each spinner press adds or takes away; e.g.
        // step 0.005 from 0.5 gives 0.505.
        return SequenceModels.rangedSequence(new DefaultRangedValueModel(min, max, initialValue), step, precision);             
    }
                                                
    public static Spinner<Double> createDoubleSpinner( SequenceModel<Double> model, String format ) {             
        DefaultValueRenderer<Double> renderer = ValueRenderers.formattedRenderer(format, "error");
        Spinner<Double> result = new Spinner(model, renderer);
        result.setValueEditor(ValueEditors.doubleEditor(format)); 
        return result;
    }

    /**
     * Identity test: the same vector again does nothing; a new one, or null, replaces the holder's
     * object and bumps its version.
     */
    public void setObject( Vec3d value ) {
        if( this.value.getObject() == value ) {
            return;
        }
        this.value.setObject(value);
        resetSpinners(value); 
    }

    public Vec3d getObject() {
        return value.getObject();
    }

    public VersionedReference<Vec3d> createReference() {
        return value.createReference();
    }

    public long getVersion() {
        return value.getVersion();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( value.getObject() == null )
            return;

        Vec3d val = value.getObject();

        // Only the axes whose spinner moved are written, and into the held vector itself, so
        // anything holding that Vec3d sees the change at once.
        boolean changed = false;
        if( xRef.update() ) {
            val.x = xRef.get();
            changed = true;        
        }
        if( yRef.update() ) {
            val.y = yRef.get();
            changed = true;        
        }
        if( zRef.update() ) {
            val.z = zRef.get();
            changed = true;        
        }
        
        // A single version bump covers any number of changed axes.
        if( changed ) {
            value.incrementVersion();
        }
    }

    protected void resetSpinners( Vec3d val ) {
        // With no vector the spinners keep their values; nothing takes them until one is set.
        if( val == null )
            return;
        // Values outside a spinner's range are clamped by its model, and the next
        // updateLogicalState writes the clamped value into the vector, e.g. x of 2.0 with range
        // ±1.25 becomes 1.25.
        xSpinner.setValue(val.x);
        ySpinner.setValue(val.y);
        zSpinner.setValue(val.z);
    }
}
