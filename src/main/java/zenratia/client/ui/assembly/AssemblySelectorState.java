/*
 * Runs the workbench screen that lists the player's assembly designs and hands one of them to
 * AssemblyEditorState for editing. An EntityContainer watches the blueprint entities parented to
 * the player and keeps a sorted list model in step with them. Selecting a row enables the edit,
 * copy and delete buttons. The editing field switches between the two modes: resetEditing either
 * passes that design to the editor and hides this window, or disables the editor and shows the
 * window again. Saves and deletes are sent to the game session.
 */
package zenratia.client.ui.assembly;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.SpatialComponent;
import zenratia.es.AssemblyBlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.AssemblyBlueprintData;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssemblySelectorState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(AssemblySelectorState.class);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
 
    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;
    private ActionButton deleteButton;
   
    private AssemblyContainer designs;
    private VersionedList<Design> designModel = new VersionedList<>();
    private ListBox<Design> designList;
    private VersionedReference<Integer> selectionRef;
    private Design selectedDesign;    
    /**
     * Null while the selector is showing and non-null while the editor has a design. It is set
     * before each resetEditing call, which reads it to choose the mode.
     */
    private AssemblyBlueprintData editing = null;
    
    private HelpPopup help;
        
    /**
     * Starts disabled. initialize registers this state as the "Workbench" submenu of
     * PlayerMenuState.
     */
    public AssemblySelectorState() {
        setEnabled(false);
    }

    /**
     * Called after every assignment to editing and also from onEnable, so the window and the
     * editor follow the current value.
     */
    protected void resetEditing() {
        log.info("resetEditing:" + editing);
        if( editing == null ) {
            // Then disable the editor and show the selector again
            log.info("AssemblyEditorState setting enabled false");
            getState(AssemblyEditorState.class).setEnabled(false); 
            show();
        } else {
            // Else hand the design to the editor and hide the selector
            getState(AssemblyEditorState.class).editDesign(editing);
            hide();
        }       
    }

    protected void newDesign() {
        // Default names, empty subassembly
        log.info("Setting new editing");
        // Passes a null entity id and starts from a single Subassembly named base with a null
        // second argument.
        editing = new AssemblyBlueprintData(null, "New Design", "Object", new Subassembly("base", null));
        resetEditing();
    }

    protected void editDesign() {
        if( selectedDesign == null )
            return;
            
        // Design.update sets subassembly to null when the shape name is not of type asm, so such
        // an entry has nothing to open.
        if( selectedDesign.subassembly == null ) {
            log.error("Design subassembly is null:" + selectedDesign);
            getState(GuiState.class).showError("Invalid Design", "Selected design has no data.");
            return;
        }
        
        AssemblyBlueprintInfo info = selectedDesign.bpInfo;
        String bpName = info.getName();
        String objectName = selectedDesign.objectName.getName(ed);
        
        log.info("Setting edit editing");
        // Passes the selected entity's id, whereas newDesign and copyDesign pass null.
        editing = new AssemblyBlueprintData(selectedDesign.entity.getId(), bpName, objectName, selectedDesign.subassembly);
            
        resetEditing();
    }

    protected void copyDesign() {
        if( selectedDesign == null )
            return;
        // As in editDesign(), a design without subassembly data cannot be copied.
        if( selectedDesign.subassembly == null ) {
            getState(GuiState.class).showError("Invalid Design", "Selected design has no data.");
            return;
        }
        
        AssemblyBlueprintInfo info = selectedDesign.bpInfo;
        // For example, a blueprint named Crane becomes Crane Copy. The object name is kept
        // unchanged.
        String bpName = info.getName() + " Copy";
        String objectName = selectedDesign.objectName.getName(ed);
    
        log.info("Setting copy editing");
        editing = new AssemblyBlueprintData(null, bpName, objectName, selectedDesign.subassembly);
        resetEditing();
    }

    protected void deleteDesign() {
        if( selectedDesign == null ) 
            return;

        AssemblyBlueprintInfo info = selectedDesign.bpInfo;
        
        // Nothing is deleted unless the user picks Delete in the option panel, which calls
        // doDelete by name.
        getState(OptionPanelState.class).show("Delete Design?", "Really delete " + info.getName() + "?",
                        new CallMethodAction("Delete", this, "doDelete"), new EmptyAction("Cancel"));
    }

    protected void doDelete() {
        // Acts on whatever selectedDesign is at the moment the option is chosen, not on the design
        // that was selected when the prompt opened.
        sessionState.getGameSession().runAction(player, "deleteBlueprint", selectedDesign.entity.getId());
    }         

    /**
     * With close false, this only saves and the editor stays on the same design. With close true,
     * it also returns to the selector.
     */
    protected void saveEdit( AssemblyBlueprintData design, boolean close ) {
        sessionState.getGameSession().saveAssemblyBlueprintData(design);
    
        if( close ) {
            log.info("Setting editing to null");
            editing = null;
            resetEditing();
        }        
    }
    
    protected void cancelEdit() {
        log.info("Setting editing to null");
        editing = null;
        resetEditing();
    }
 
    protected void initialize( Application app ) {
        // GameSessionState is required here (the true flag), because both the entity data and the
        // player avatar come from its session.
        sessionState = getState(GameSessionState.class, true);
        ed = sessionState.getEntityData();
        player = sessionState.getGameSession().getAvatar();
        
        // Filters to blueprints whose parent is the player. The container is started only in
        // onEnable and stopped only in onDisable.
        designs = new AssemblyContainer(player, ed);
        
        window = new Container(new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        
        window.addChild(new Label("Temporary Design Selector", new ElementId("window.title")));
         
        window.addChild(new ActionButton(new CallMethodAction(this, "newDesign")));
        
        window.addChild(new Label("Your Designs:"));
        designList = window.addChild(new ListBox<>(designModel));
        // Each row is a Lemur Button from the default renderer. The design's 3D model is set on it
        // as a right-aligned icon, capped at 50 units per side.
        designList.setCellRenderer(new DefaultCellRenderer<Design>() {
            @Override
            public Panel getView( Design bp, boolean selected, Panel existing ) {
                existing = super.getView(bp, selected, existing);
                Button b = (Button)existing;
                b.setTextVAlignment(VAlignment.Center);
                SpatialComponent spatialComponent = new SpatialComponent( bp.model );
                spatialComponent.setMargin(15, 5, 0);
                spatialComponent.setMaxSize(50, 50, 50);
                spatialComponent.setHAlignment(HAlignment.Right);
                b.setIcon(spatialComponent);
                return b;
            }
        });
        // Polled in update to notice selection changes, including the changes that resetSelection
        // forces.
        selectionRef = designList.getSelectionModel().createSelectionReference();        
        
        editButton = window.addChild( new ActionButton(new CallMethodAction(this, "editDesign")) );
        // Edit, copy and delete start disabled. updateSelection enables them only while a design
        // is selected.
        editButton.setEnabled(false);
        copyButton = window.addChild( new ActionButton(new CallMethodAction(this, "copyDesign")) );
        copyButton.setEnabled(false);
        deleteButton = window.addChild( new ActionButton(new CallMethodAction(this, "deleteDesign")) );
        deleteButton.setEnabled(false);
        
        help = new HelpPopup(window, getState(PerspectiveGuiState.class)::getGuiLocation, "Designs");
        help.setText( "Select 'New Design' to create a new design.", "", 
                      "Select an existing blue print and click 'Edit' or", "'Copy' to edit that design or a copy of that", "design.", "",
                "To use a design in the world, open the player", "inventory (i) and equip the Object Tool.", 
                "With the Object Tool equipped, the mouse wheel will", "select a design for placing in the world. The",
                "selected design will appear at the bottom center", "of the screen.");
        
        getState(PlayerMenuState.class, true).addSubmenu("Workbench", this);
    }
 
    protected void cleanup( Application app ) {
    }
 
    /**
     * The player menu is shown even when this state is disabled, but the window is attached only
     * while the state is enabled.
     */
    public void show() {
        // Make sure the player menu is shown
        getState(PlayerMenuState.class).show();
        
        if( isEnabled() ) {
            getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);    
        }
    }
 
    public void hide() {
        // Make sure the player menu is hidden
        getState(PlayerMenuState.class).hide();
        
        window.removeFromParent();
    }    
 
    protected void onEnable() {
        // The steps run in order: the container is started, the window is positioned from its
        // current size, and then resetEditing decides whether to show the window or to reopen the
        // editor if editing is still set.
        designs.start();
        updateDialogPosition();
        resetEditing();
        help.attach();
    }
 
    public void update( float tpf ) {
        boolean invalid = false;
        // designs.update applies entity changes through addObject, updateObject and removeObject
        // before the selection is read below.
        if( designs.update() )
            invalid = true;
        if( selectionRef.update() ) {
            updateSelection();
            invalid = true;
        }
        
        updateDialogPosition();
    }
 
    protected void onDisable() {
        // Make sure any editors get disabled too
        log.info("AssemblyEditorState setting enabled false");
        // The editor is disabled here, but editing keeps its value, so the next onEnable reopens
        // the same design if one was open.
        getState(AssemblyEditorState.class).setEnabled(false);
        help.detach();       
        designs.stop();
        
        window.removeFromParent();
        // Cleared after designs.stop so that the list starts empty when the container is started
        // again.
        designModel.clear();        
    }

    protected void updateDialogPosition() {
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        
        // Just update the position every frame in case the preferred
        // size changes.
        Vector3f pref = window.getSize();
        // Places the window's right edge half a unit left of screen center and centers it
        // vertically, with the window's origin at its top left. For example, a 1280x720 screen and
        // a 400x300 window give x = 640 - 400 - 0.5 = 239.5 and y = 360 + 150 = 510.
        window.setLocalTranslation(screen.x * 0.5f - pref.x - 0.5f, screen.y * 0.5f + pref.y * 0.5f, 0);
    }
    
    protected void updateSelection() {
        log.info("updateSelection() to:" + designList.getSelectedItem());
        Design bp = designList.getSelectedItem();
        // This is an identity check: if the same Design object is still selected, nothing has
        // changed and the buttons are left as they are.
        if( bp == selectedDesign )
            return;
            
        selectedDesign = bp;
        editButton.setEnabled(selectedDesign != null);
        copyButton.setEnabled(selectedDesign != null);
        deleteButton.setEnabled(selectedDesign != null);
    }

    /**
     * Inserting or removing rows shifts which Design sits at the selected index. Clearing the
     * selection and setting the same index again lets selectionRef report a change, so update
     * reruns updateSelection and picks up the Design now at that index.
     */
    protected void resetSelection() {
        log.info("resetSelection()");
        Integer index = designList.getSelectionModel().getSelection();
        log.info("Existing index:" + index);
        if( index == null )
            return;        
        designList.getSelectionModel().clear();
        designList.getSelectionModel().setSelection(index);
    }

    /**
     * Client-side view of one blueprint entity: its components, the subassembly loaded for its
     * shape, and a scaled Node that serves as the list icon.
     */
    private class Design {
        private Entity entity;
        private AssemblyBlueprintInfo bpInfo;
        private ObjectName objectName;
        private ShapeInfo shape;
        private SubassemblyId subassemblyId;
        private Subassembly subassembly;
        private Node model;
        
        public Design( Entity entity ) {
            this.entity = entity;
            this.model = new Node("model:" + entity.getId());
            this.model.setLocalScale(10);
        }
        
        /**
         * Rereads the components each time the entity changes. The subassembly is fetched from the
         * data session only when the parsed id differs from the cached one, and it is set to null
         * when the shape is not an asm shape.
         */
        public void update() {
            bpInfo = entity.get(AssemblyBlueprintInfo.class);
            objectName = entity.get(ObjectName.class);
            shape = entity.get(ShapeInfo.class);
            
            model.setName("model:" + entity.getId() + ", " + bpInfo.getName());
            
            ShapeName name = ShapeName.parse(shape.getShapeName(ed));
            SubassemblyId id;
            // Only shape names whose type is asm carry a subassembly id, which is read from the
            // name part.
            if( "asm".equals(name.getType()) ) {
                id = SubassemblyId.fromString(name.getName());
            } else {
                id = null;
            }
            log.info("id:" + id);
            if( !Objects.equals(subassemblyId, id) ) {
                subassemblyId = id;
                if( subassemblyId != null ) {
                    subassembly = sessionState.getDataSession().getSubassembly(subassemblyId);
                } else {
                    subassembly = null;
                }
            }
        }
        
        @Override
        public String toString() {
            return bpInfo.getName();
        }
    }    

    /**
     * Keeps designModel sorted by display name as entities appear and disappear.
     */
    private class AssemblyContainer extends EntityContainer<Design> {
 
        /**
         * Compares by toString, which returns the blueprint name, so bpInfo must be set before a
         * Design is placed in the list.
         */
        private Comparator<? super Design> comparator = Ordering.usingToString();
        
        public AssemblyContainer( EntityId player, EntityData ed ) {
            super(ed, AssemblyBlueprintInfo.class, ShapeInfo.class, ObjectName.class);
            setFilter( AssemblyBlueprintInfo.parentFilter(player) );
        }
        
        @Override
        protected Design addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            Design object = new Design(e); 
            // Must come before the search, because the comparator calls toString, and toString
            // reads the bpInfo that update sets.
            updateObject(object, e);
            if( comparator != null ) {
                int index = Collections.binarySearch(designModel, object, comparator);
                if( index < 0 ) {
                    // binarySearch returns -(insertion point) - 1 when no match is found. For
                    // names [A, C] and a new B it returns -2, which gives index 1. A duplicate
                    // name returns the index of the existing entry, and the new Design is inserted
                    // in front of it.
                    index = -(index + 1);
                }
                designModel.add( index, object );
            } else {
                designModel.add( object );
            }                       
            // Re-applies the selection after the insert has shifted the rows.
            resetSelection();
            return object;
        }
 
        @Override
        protected void updateObject( Design object, Entity e ) {
            object.update();
        }
 
        @Override
        protected void removeObject( Design object, Entity e ) {
            designModel.remove(object);
            // Re-applies the selection after the removal has shifted the rows.
            resetSelection();
        }
    }    

}
