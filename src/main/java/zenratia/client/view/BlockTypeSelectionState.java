/*
 * Runs a picker window that lists every non-null block type from BlockTypeIndex and keeps the
 * current type and a placing rotation. initialize builds the window once, and onEnable attaches it
 * to the GUI node centered on screen. Each frame, update checks the list's selection reference. A
 * new selection or a call to adjustRotation sends the type id and rotation to the held tool
 * through the game session. Nothing is sent until both a tool and a type are set.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The block type picker (E): a list of the BlockTypeIndex types and the placing rotation.
 *  Each choice or rotation is sent to the held digger tool as a "selectType" action with the
 *  type id and rotation (0-3).
 */
public class BlockTypeSelectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    public static final String ACTION_SELECT_TYPE = "selectType";

    private Container window;
    private Label rotationLabel;
    private ListBox<String> list;
    private VersionedReference<Integer> selectionRef;
    /**
     * Kept in the same order as the list names, so a list index picks the type directly.
     */
    private final List<BlockType> types = new ArrayList<>();
    private BlockType selected;
    /**
     * Quarter turns, kept in the range 0 to 3.
     */
    private int rotation;
    /**
     * Null when no tool is held, in which case sendSelection does nothing.
     */
    private EntityId tool;

    public BlockTypeSelectionState() {
    }

    /**
     *  Shows the picker.
     */
    public void open() {
        setEnabled(true);
    }

    /**
     *  Sets the held tool that choices go to, or null when no digger is held.
     */
    public void setTool( EntityId tool ) {
        // Setting a tool doesn't send anything; the tool gets the type at the next selection or
        // rotation change.
        this.tool = tool;
    }

    /**
     *  Turns the placing rotation by delta quarter turns.
     */
    public void adjustRotation( int delta ) {
        if( delta == 0 ) {
            return;
        }
        // floorMod keeps negative turns in range: rotation 0 with delta -1 gives 3, shown as 270.
        rotation = Math.floorMod(rotation + delta, 4);
        // The label is null before initialize, but rotation can still change then.
        if( rotationLabel != null ) {
            rotationLabel.setText("Rotation: " + rotation * 90);
        }
        sendSelection();
    }

    protected void sendSelection() {
        // Without a tool or a chosen type the send is skipped; the rotation is kept and goes out
        // with the next send.
        if( tool == null || selected == null ) {
            return;
        }
        log.info("selectType(" + selected + ", " + rotation + ") on:" + tool);
        getState(GameSessionState.class).getGameSession()
                .runAction(tool, ACTION_SELECT_TYPE, selected.getId(), rotation);
    }

    @Override
    protected void initialize( Application app ) {
        VersionedList<String> names = new VersionedList<>();
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null ) {
                types.add(type);
                // String.valueOf turns a missing name into the text "null" rather than a null list
                // entry.
                names.add(String.valueOf(type.getName()));
            }
        }
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Block Type", new ElementId("title.label")));
        list = window.addChild(new ListBox<>(names));
        // Shows 12 rows at a time; the rest scroll.
        list.setVisibleItems(12);
        rotationLabel = window.addChild(new Label("Rotation: 0"));
        // Watched in update, so a click in the list becomes the selected type.
        selectionRef = list.getSelectionModel().createReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        Vector3f size = window.getPreferredSize();
        // Centers the window. GUI y grows upward and the window hangs down from its top-left
        // corner, so its top goes at (height + size.y) / 2. z 100 puts it in front of other GUI
        // items.
        window.setLocalTranslation((getApplication().getCamera().getWidth() - size.x) * 0.5f,
                                   (getApplication().getCamera().getHeight() + size.y) * 0.5f, 100);
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        if( selectionRef.update() ) {
            Integer i = selectionRef.get();
            // A null or out-of-range index, such as a cleared selection, is ignored and the last
            // type is kept.
            if( i != null && i >= 0 && i < types.size() ) {
                selected = types.get(i);
                sendSelection();
            }
        }
    }
}
