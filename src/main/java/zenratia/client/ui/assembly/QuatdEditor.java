/*
 * Edits a rotation as yaw, pitch and roll spinners in degrees, laid out in one row with a label
 * before each. setObject takes a Quatd and loads its angles into the spinners; after that, each
 * frame updateLogicalState rebuilds that same Quatd from all three spinner values when any changed
 * and bumps the version. Listeners follow these in-place edits through createReference or
 * getVersion.
 */
package zenratia.client.ui.assembly;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Editor for Quatd objects.
 *
 */
public class QuatdEditor extends Container implements VersionedObject<Quatd> {

    static Logger log = LoggerFactory.getLogger(QuatdEditor.class);

    public static final String ELEMENT_ID = "quatdEditor";
    
    /**
     * Holds the Quatd being edited; its version, not the object, changes when the spinners move.
     */
    private VersionedHolder<Quatd> value = new VersionedHolder<Quatd>();

    private Spinner<Double> yawSpinner;
    private VersionedReference<Double> yawRef;
    private Spinner<Double> pitchSpinner;
    private VersionedReference<Double> pitchRef;
    private Spinner<Double> rollSpinner;
    private VersionedReference<Double> rollRef;

    public QuatdEditor( SequenceModel<Double> yawModel,
                        SequenceModel<Double> pitchModel,
                        SequenceModel<Double> rollModel,
                        String format, float minSpinnerWidth ) { 
        super(new SpringGridLayout(Axis.X, Axis.Y, FillMode.None, FillMode.None), 
              true,
              new ElementId(ELEMENT_ID).child("container"), null);

        ElementId labelId = new ElementId(ELEMENT_ID).child("label");

        addChild(new Label("yaw:", labelId));
        yawSpinner = addChild(Vec3dEditor.createDoubleSpinner(yawModel, format));
        // Raises the spinner's width to at least minSpinnerWidth and fixes it, e.g. a natural 60
        // with a minimum of 80 becomes 80, while 95 stays 95.
        Vector3f pref = yawSpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        yawSpinner.setPreferredSize(pref);
        yawRef = yawSpinner.getModel().createReference();

        addChild(new Label("pitch:", labelId));
        pitchSpinner = addChild(Vec3dEditor.createDoubleSpinner(pitchModel, format));
        pref = pitchSpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        pitchSpinner.setPreferredSize(pref);
        pitchRef = pitchSpinner.getModel().createReference();
        
        addChild(new Label("roll:", labelId));
        rollSpinner = addChild(Vec3dEditor.createDoubleSpinner(rollModel, format));
        pref = rollSpinner.getPreferredSize();
        pref.x = Math.max(minSpinnerWidth, pref.x);
        rollSpinner.setPreferredSize(pref);
        rollRef = rollSpinner.getModel().createReference();
    }
    
    /**
     * Same-object calls return early so the version and spinners stay put; null is accepted and
     * halts the frame updates.
     */
    public void setObject( Quatd value ) {
        if( this.value.getObject() == value ) {
            return;
        }
        this.value.setObject(value);
        resetSpinners(value); 
    }

    public Quatd getObject() {
        return value.getObject();
    }

    public VersionedReference<Quatd> createReference() {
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

        Quatd val = value.getObject();

        // The three references are polled separately so each one is consumed in the same frame.
        boolean changed = false;
        if( yawRef.update() ) {
            changed = true;        
        }
        if( pitchRef.update() ) {
            changed = true;        
        }
        if( rollRef.update() ) {
            changed = true;        
        }
        
        if( changed ) {
            // The array is in x, y, z order, so pitch goes first, yaw second, roll third; pitch is
            // negated here and again in resetSpinners so the round trip keeps its sign. Example:
            // pitch 30, yaw 90, roll 0 give about -0.524, 1.571 and 0 radians.
            double[] angles = new double[3];
            angles[0] = Math.toRadians(-pitchRef.get());
            angles[1] = Math.toRadians(yawRef.get());
            angles[2] = Math.toRadians(rollRef.get());
            // The whole rotation is rebuilt from all three spinner values, even when only one
            // changed.
            val.fromAngles(angles);
            value.incrementVersion();
        }
    }

    protected void resetSpinners( Quatd val ) {
        // With no rotation the spinners keep their values; nothing takes them until one is set.
        if( val == null )
            return;
        double[] angles = val.toAngles(null);
        // Setting the spinners moves their models, so the next updateLogicalState can rebuild the
        // quaternion from these degrees as each model holds them, within its range.
        pitchSpinner.setValue(Math.toDegrees(-angles[0]));
        yawSpinner.setValue(Math.toDegrees(angles[1]));
        rollSpinner.setValue(Math.toDegrees(angles[2]));
    }
}
