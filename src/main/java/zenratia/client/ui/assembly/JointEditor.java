/*
 * Shows one joint's start and end poses as two bordered groups, each with a location editor and a
 * rotation editor. setJoint hands the joint's location and orientation objects to those
 * sub-editors, which change them in place as the user turns spinners. Each frame
 * updateLogicalState polls the four sub-editor references and bumps the joint holder's version
 * once if any moved, so code holding createReference learns of edits even though the joint object
 * stays the same. The group labels come from the joint's resting and target state names.
 */
package zenratia.client.ui.assembly;

import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.TbtQuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.assembly.Joint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Edits all config from the selected joint.
 *
 */
public class JointEditor extends Container {

    static Logger log = LoggerFactory.getLogger(JointEditor.class);

    /**
     * Its version is bumped whenever any of the four sub-editors changes, so listeners from
     * createReference() hear about edits made in place.
     */
    private VersionedHolder<Joint> joint = new VersionedHolder<Joint>();

    private Label restingLabel;
    private Vec3dEditor restingLocEditor;
    private VersionedReference<Vec3d> restingLocRef;
    private QuatdEditor restingRotEditor;
    private VersionedReference<Quatd> restingRotRef;
    private Label targetLabel;
    private Vec3dEditor targetLocEditor;
    private VersionedReference<Vec3d> targetLocRef;
    private QuatdEditor targetRotEditor;
    private VersionedReference<Quatd> targetRotRef;

    public JointEditor() {

        // Both groups use this drawn box look; the second gets a clone because a component can be
        // attached to only one element at a time.
        TbtQuadBackgroundComponent bg = TbtQuadBackgroundComponent.create( "/Interface/drawn-box-64.png", 
                   0.25f, 10, 10, 53, 53, 1f, false);
        bg.setMargin( 0, 3 );

        // Resting position / orientation

        restingLabel = addChild(new Label("Start:"));
        restingLabel.setFontSize(18);
        Container child = addChild(new Container());
        child.setBorder(bg);
        // Resting location spans ±0.75 on x and z and -0.25 to 1.5 on y, in 0.005 steps shown to
        // three decimals.
        restingLocEditor = child.addChild(new Vec3dEditor(Vec3dEditor.createModel(-0.75, 0.75, 0.005, 0.001, 0),
                                                          Vec3dEditor.createModel(-0.25, 1.5, 0.005, 0.001, 0),
                                                          Vec3dEditor.createModel(-0.75, 0.75, 0.005, 0.001, 0),
                                                          "%.3f", 80, 10));
        restingLocRef = restingLocEditor.createReference();
        // Rotation spinners take degrees: yaw ±180, pitch and roll ±90, in 0.5 steps.
        restingRotEditor = child.addChild(new QuatdEditor(Vec3dEditor.createModel(-180, 180, 0.5, 0.1, 0),
                                                          Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                                          Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                                          "%.1f", 80));
        restingRotRef = restingRotEditor.createReference();

        // Target position / orientation

        targetLabel = addChild(new Label("End:"));
        targetLabel.setFontSize(18);
        child = addChild(new Container());
        child.setBorder(bg.clone());
        // The end pose gets a wider range than the start: ±1.25 on x and z and up to 2.5 on y.
        targetLocEditor = child.addChild(new Vec3dEditor(Vec3dEditor.createModel(-1.25, 1.25, 0.005, 0.001, 0),
                                                          Vec3dEditor.createModel(-0.25, 2.5, 0.005, 0.001, 0),
                                                          Vec3dEditor.createModel(-1.25, 1.25, 0.005, 0.001, 0),
                                                          "%.3f", 80, 10));
        targetLocRef = targetLocEditor.createReference();
        targetRotEditor = child.addChild(new QuatdEditor(Vec3dEditor.createModel(-180, 180, 0.5, 0.1, 0),
                                                          Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                                          Vec3dEditor.createModel(-90, 90, 0.5, 0.1, 0),
                                                          "%.1f", 80));
        targetRotRef = targetRotEditor.createReference();
    }

    /**
     * Identity check: passing the same joint again leaves the holder's version and the fields
     * untouched; a different joint bumps the version and reloads every field.
     */
    public void setJoint( Joint sub ) {
        if( joint.getObject() == sub ) {
            return;
        }
        joint.setObject(sub);
        resetFields(sub); 
    }

    public VersionedReference<Joint> createReference() {
        return joint.createReference();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( joint.getObject() == null )
            return;

        // Each reference is updated in its own test rather than joined with ||, so all four are
        // consumed this frame; a short-circuit would leave later ones to fire on the next frame
        // and bump the version a second time.
        boolean changed = false;
        if( restingLocRef.update() ) {
            changed = true;        
        }
        if( restingRotRef.update() ) {
            changed = true;        
        }
        if( targetLocRef.update() ) {
            changed = true;        
        }
        if( targetRotRef.update() ) {
            changed = true;        
        }
        
        if( changed ) {
            joint.incrementVersion();
        }
    }

    protected void resetFields( Joint joint ) {
        // With no joint the location and orientation editors let go of the old one's too.
        if( joint == null ) {
            restingLocEditor.setObject(null);
            restingRotEditor.setObject(null);
            targetLocEditor.setObject(null);
            targetRotEditor.setObject(null);
            return;
        }
        // Labels are the state names plus a colon, so a state named Closed shows "Closed:".
        restingLabel.setText(joint.getRestingState().getState() + ":");
        targetLabel.setText(joint.getTargetState().getState() + ":");
        Vec3d loc = joint.getLocation();
        // The sub-editors keep these very objects and write spinner changes into them rather than
        // into copies.
        restingLocEditor.setObject(loc);
        Quatd rot = joint.getOrientation();
        restingRotEditor.setObject(rot);

        targetLocEditor.setObject(joint.getTargetLocation());
        targetRotEditor.setObject(joint.getTargetOrientation());
    }
}
