/*
 * Modal popup for naming a joint and picking its type, shown through Lemur's PopupState. editJoint
 * must be called first: it stores the joint and the callback, fills in the fields, then centers
 * and shows the popup. Each frame, updateLogicalState writes name and type changes straight into
 * that joint, and Create passes the joint to the callback. The type choices come from one static
 * list that all instances share.
 */
package zenratia.client.ui.assembly;

import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.assembly.Joint;
import zenratia.assembly.TargetName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateJointDialog extends Container {
    static Logger log = LoggerFactory.getLogger(CreateJointDialog.class);
    
    private TextField nameField;
    private VersionedReference<DocumentModel> nameRef;
    /**
     * Holds a single type whose resting state is TargetName("Close", "Closed") and whose target
     * state is TargetName("Open"). This entry is also the default when a joint's states match no
     * entry.
     */
    private static VersionedList<JointType> availableTypes = new VersionedList<>(
                                                      Arrays.asList( new JointType(new TargetName("Close", "Closed"), 
                                                                                   new TargetName("Open")) ) );
    private Selector<JointType> jointType;
    private VersionedReference<JointType> jointTypeRef;
    private Action done;
    
    private Consumer<Joint> callback;
    private Joint joint;
        
    public CreateJointDialog() {
        super( new ElementId("dialog.window.container") );
        
        addChild(new Label("New Joint", new ElementId("window.title")));

        Container properties = addChild( new Container() );
        
        properties.addChild( new Label("Name:") );
        nameField = properties.addChild( new TextField(""), 1 );
        nameRef = nameField.getDocumentModel().createReference();

        properties.addChild(new Label("Joint Type:"));
        jointType = properties.addChild( new Selector<JointType>(availableTypes), 1 );
        jointTypeRef = jointType.createSelectedItemReference();
        
        done = new CallMethodAction("Create", this, "done");
        // Create stays disabled until the name is non-empty.
        done.setEnabled(false);
        
        Container buttons = addChild( new Container(new SpringGridLayout(Axis.X, Axis.Y)) );
        buttons.addChild(new ActionButton(done));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }
    
    public void editJoint( Joint joint, Consumer<Joint> callback ) {
        this.joint = joint;
        this.callback = callback;
        
        resetFields(joint);
        
        // Proper lemur way
        GuiGlobals.getInstance().getPopupState().centerInGui(this);
        GuiGlobals.getInstance().getPopupState().showModalPopup(this);
    }    
    
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        
        // Reads joint directly, so this must not run before editJoint has set it. Edits are
        // applied to the joint as they happen, and cancel only closes the popup.
        if( nameRef.update() ) {
            joint.setName(nameField.getText());
            // An empty name, for example after all the text is deleted, disables Create again.
            done.setEnabled(joint.getName().length() > 0);
        }
        
        if( jointTypeRef.update() ) {
            JointType type = jointType.getSelectedItem();
            // A null selection leaves the joint's resting and target states unchanged.
            if( type != null ) {
                joint.setRestingState(type.start);
                joint.setTargetState(type.end);            
            } 
        }        
    }    
    
    /**
     * The popup is removed before the callback runs, so the dialog is already closed when the
     * callback sees the joint.
     */
    protected void done() {
        removeFromParent();
        callback.accept(joint);
    }
    
    protected void cancel() {
        removeFromParent();    
    }
    
    /**
     * Matches on both the resting and the target state using null-safe equals, and returns null
     * when no entry fits.
     */
    protected JointType findJointType( Joint joint ) {
        for( JointType type : availableTypes ) {
            if( Objects.equals(type.start, joint.getRestingState())
                && Objects.equals(type.end, joint.getTargetState()) ) {
                return type;
            }
        }
        return null;
    }
    
    protected void resetFields( Joint sub ) {
        nameField.setText(sub.getName());
        
        JointType type = findJointType(sub);
        jointType.getSelectionModel().clear();
        if( type != null ) {
            jointType.setSelectedItem(type);
        } else {
            // A state pair with no match falls back to the first type. When the selection
            // reference reports the change, that type's states are then written into the joint.
            jointType.setSelectedItem(availableTypes.get(0));
        }
        
        done.setEnabled(sub.getName().length() > 0);
    }
    
    private static class JointType {
        TargetName start;
        TargetName end;
        
        public JointType( TargetName start, TargetName end ) {
            this.start = start;
            this.end = end;
        }
        
        @Override
        public String toString() {
            // Shown in the selector as the target verb, a slash, then the resting verb.
            return end.getVerb() + "/" + start.getVerb();
        }
    }
    
}
