/*
 * Lets the user set one duration for a list of joints and scrub a preview slider between Start and
 * End. The buttons set a direction, and each frame updateLogicalState first moves the slider
 * toward that end, then copies any new spinner value into every joint through setDuration. Callers
 * follow the slider through createMixReference, and setJoints seeds the spinner from the first
 * joint.
 */
package zenratia.client.ui.assembly;

import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;

import java.util.ArrayList;
import java.util.List;

import zenratia.assembly.Joint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Edits the joint duration and preview.  In this case the
 *  preview being an interpolation between the starting and
 *  ending joint positions.
 *
 */
public class JointDurationEditor extends Container {

    static Logger log = LoggerFactory.getLogger(JointDurationEditor.class);

    /**
     * Starts empty so setDuration and resetFields work before setJoints; afterwards it is the
     * caller's own list, not a copy.
     */
    private List<Joint> joints = new ArrayList<Joint>();
    private Spinner<Double> duration;
    private VersionedReference<Double> durationRef;

    private Label mixStart;
    private Label mixEnd;
    private Slider mix;
    
    private Action open;
    private Action close;

    /**
     * Preview direction: +1 toward End, -1 toward Start, 0 idle; it drops back to 0 once the
     * slider reaches either end.
     */
    private double mixDir = 0;

    public JointDurationEditor() {

        // Default joint panel

        Container properties = addChild(new Container());
        properties.addChild(new Label("Duration (s):"));

        // Range 0 to 5 seconds in steps of 0.1, starting at 1 and shown with one decimal.
        duration = properties.addChild(Vec3dEditor.createDoubleSpinner(0, 5, 0.1, 0.1, 1, "%.1f"), 1);
        durationRef = duration.getModel().createReference();

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
 
        // The buttons reach the protected open() and close() by name through CallMethodAction.
        open = new CallMethodAction(this, "open");
        close = new CallMethodAction(this, "close");
 
        buttons.addChild(new ActionButton(close));       
        buttons.addChild(new ActionButton(open));       

        // Display panel for duration preview interpolation slider
        Container cont = addChild(new Container(new BorderLayout()));        
        mixStart = cont.addChild(new Label("Start"), BorderLayout.Position.West);
        mix = cont.addChild(new Slider(Axis.X), BorderLayout.Position.Center);
        mixEnd = cont.addChild(new Label("End"), BorderLayout.Position.East);
    }

    public void setJoints( List<Joint> joints ) {
        this.joints = joints; 
        resetFields(joints); 
    }

    /**
     * Each call makes a new reference whose update() turns true after the slider's percent
     * changes, whether dragged or moved by the animation below.
     */
    public VersionedReference<Double> createMixReference() {
        return mix.getModel().createReference();
    }    

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        if( mixDir != 0 ) {
            // Mix the joint preview in the direction we're going
            double length = duration.getValue();
            // A zero duration cannot be divided by, so the slider snaps straight to the chosen end
            // and the motion stops.
            if( length == 0 ) {
                // Mix all the way, no matter what
                if( mixDir > 0 ) {
                    mix.getModel().setPercent(1);
                } else {
                    mix.getModel().setPercent(0);
                }
                mixDir = 0;
            } else {
                // The percent is turned into seconds so the slider covers one second of duration
                // per second of frame time. Example: length 2 and percent 0.25 give 0.5 s; with
                // tpf 0.1 and mixDir 1 that becomes 0.6 s, so percent 0.3.
                double val = mix.getModel().getPercent();
                double current = val * length;
                current += mixDir * tpf;
	            if( current > length ) {
                    current = length; // clamp
                    mixDir = 0;
                } else if( current < 0 ) {
                    current = 0; // clamp
                    mixDir = 0;
                }
                mix.getModel().setPercent(current / length);
            }
        }

        // The animation above reads the spinner directly, so this only pushes the new value into
        // the joints.
        if( durationRef.update() ) {
            setDuration(durationRef.get());
        }
    }

    protected void open() {
        log.info("open()");
        mixDir = 1;
    }

    protected void close() {
        log.info("close()");
        mixDir = -1;
    }

    protected void setDuration( double duration ) {
        for( Joint j : joints ) {
            j.setDuration(duration);
        }
    }

    /**
     * An empty list shows 0; otherwise the first joint's duration stands for all of them.
     */
    protected void resetFields( List<Joint> joints ) {
        double d = 0;
        if( !joints.isEmpty() ) {
            d = joints.get(0).getDuration(); 
        }
        duration.setValue(d);
    }
}
