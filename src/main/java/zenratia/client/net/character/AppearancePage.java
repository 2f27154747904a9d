/*
 * Lets the user name the character and pick hair and skin colors while a rotatable 3D preview
 * shows the result. The two color buttons open one shared chooser popup. updateLogicalState polls
 * the chooser's versioned reference, copies the pick into whichever color the popup was opened
 * for, writes it as a component through the editor and rebuilds the preview. onAttach seeds
 * race-based default colors, opens the editor viewport and starts listening to pan and crane
 * input; onDetach undoes these three steps. The Save and Continue action stores the name, saves
 * and advances only when the trimmed name is non-empty.
 */
package zenratia.client.net.character;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.AbstractGuiControlListener;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiControlListener;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;

import java.util.Objects;

import zenratia.character.BodyConfig;
import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppearancePage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(AppearancePage.class);

    /**
     * Fallback colors for when no body config exists for the race; they are also the starting
     * values of the color fields before onAttach runs.
     */
    public static final ColorRGBA DEFAULT_HAIR_COLOR = new ColorRGBA(0.29803923f, 0.08627451f, 0.03529412f, 1f);
    public static final ColorRGBA DEFAULT_SKIN_COLOR = new ColorRGBA(0.6313726f, 0.4745098f, 0.28235295f, 1f);

    /**
     * An empty label used only as a sized, textured area; its reshape listener tells the editor
     * where to place the 3D viewport over it.
     */
    private Label view;
    private GuiControlListener viewListener = new ViewListener();

    private TextField nameField;
 
    /**
     * The live edited hair color; hairQuad is built on this same instance, so calling set() on it
     * recolors the button without rebuilding the background.
     */
    private ColorRGBA hairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    /**
     * The value Reset restores; onAttach overwrites it from the race's body config or the
     * constants.
     */
    private ColorRGBA defaultHairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    private ActionButton hairColorButton;
    private QuadBackgroundComponent hairQuad;

    private ColorRGBA skinColor = new ColorRGBA(DEFAULT_SKIN_COLOR);
    private ColorRGBA defaultSkinColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    private ActionButton skinColorButton;
    private QuadBackgroundComponent skinQuad;
 
    /**
     * One popup serves both colors; which color it edits is decided by target.
     */
    private Container colorChooserPopup;
    private ColorChooser colorChooser;
    /**
     * update() on this reference returns true once after each change to the chooser model, which
     * drives updateLogicalState.
     */
    private VersionedReference<ColorRGBA> colorRef;
    /**
     * Points at hairColor or skinColor itself, so later code tests it by identity; it is null
     * until a change button is pressed.
     */
    private ColorRGBA target;

    private InputMapper inputMapper;
    private InputHandler inputHandler = new InputHandler();
 
    // Some view parameters
    private float yaw = FastMath.QUARTER_PI;
    /**
     * Pitch is kept between minPitch and maxPitch (0 to 0.3 radians) by crane input; yaw starts at
     * a quarter turn of pi.
     */
    private float pitch = 0;
    private float minPitch = 0;
    private float maxPitch = 0.3f;

    /**
     * Asset name of the loaded preview model; updateAppearance reloads only when the newly derived
     * name differs from it.
     */
    private String lastModelName;
    private Spatial model;
    private CharacterDecorator decorator;
 
    public AppearancePage() {
        super("Appearance");
        
        // The editor builds this page's forward buttons from these actions, so the page offers
        // only Save and Continue.
        setNextActions(new CheckFieldsAction());
        
        view = new Label("");
        // Registered so that every relayout of the label moves the 3D viewport to match.
        view.getControl(GuiControl.class).addListener(viewListener);
        view.setPreferredSize(new Vector3f(400, 600, 0));
        view.setBackground(new QuadBackgroundComponent(GuiGlobals.getInstance().loadTexture("Interface/old-paper-flattened.png", false, false)));
       
        inputMapper = GuiGlobals.getInstance().getInputMapper();
        
        ElementId baseId = getElementId().child("form");
       
        colorChooserPopup = new Container(baseId.child("popup"));
        colorChooser = colorChooserPopup.addChild(new ColorChooser(baseId.child("colorChooser")));
        // The empty label takes the stretch (FillMode.First), pushing Ok to the right edge of the
        // popup.
        Container buttons = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.None));
        colorChooserPopup.addChild(buttons);
        buttons.addChild(new Label(""));
        buttons.addChild(new ActionButton(new CallMethodAction("Ok", this, "closeColorPopup")));
        // Created once, at the model's current version, so it reports nothing until the user first
        // changes a color.
        colorRef = colorChooser.getModel().createReference();

        // Each unconstrained label starts a row; the trailing index puts the value widget in
        // column 1 and the Reset button in column 2 of that row.
        Container props = addChild(new Container(baseId.child("container")));
       
        props.addChild( new Label("Name:", baseId.child("name.label")) );
        nameField = props.addChild( new TextField("", baseId.child("value.textField")), 1 );
        nameField.setPreferredWidth(200);

        // Blank spacer row between the name and the color rows.
        props.addChild(new Label("  "));
        
        props.addChild( new Label("Hair Color:", baseId.child("name.label")) );
        hairColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeHairColor"), baseId.child("value.color.button")), 1);
        // Built on hairColor itself rather than a copy, so the button tracks later set() calls.
        hairQuad = new QuadBackgroundComponent(hairColor);
        hairColorButton.setBackground(hairQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetHairColor"), baseId.child("value.button")), 2);

        props.addChild( new Label("Skin Color:", baseId.child("name.label")) );
        skinColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeSkinColor"), baseId.child("value.color.button")), 1);
        skinQuad = new QuadBackgroundComponent(skinColor);
        skinColorButton.setBackground(skinQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetSkinColor"), baseId.child("value.button")), 2);
    }

    protected void onInitialize( CharacterEditor editor ) {
    }

    /**
     * Returns true when any of name, skin color or hair color has no base value; a null character
     * clears the decorator and returns false.
     */
    @Override   
    protected boolean onSetCharacter( Entity character ) {
        if( character == null ) {
            decorator = null;
            return false;
        }       
        
        boolean shouldEdit = false;
        
        // Prepopulate any existing edits
        Name name = getBaseComponent(Name.class);
        if( name == null ) {
            shouldEdit = true;
            // Cleared so a name from a previously shown character does not carry over.
            nameField.setText("");
        } else {
            nameField.setText(name.getName());
        }
        
        SkinColor skin = getBaseComponent(SkinColor.class);
        if( skin != null ) {
            // Copied into the existing instance so the button background, which shares it, updates
            // too.
            skinColor.set(skin.getColor());
        } else {
            shouldEdit = true;
        }

        HairColor hair = getBaseComponent(HairColor.class);
        if( hair != null ) {
            hairColor.set(hair.getColor());
        } else {
            // Hair color must have a default
            setComponent(new HairColor(hairColor));
            // Writes whatever hairColor currently holds, so the pending edit has a hair color even
            // before onAttach picks race defaults.
            shouldEdit = true;
        }
       
        log.info("********* shouldEdit:" + shouldEdit);

        // The decorator is created anew when some field is missing, and otherwise kept from an
        // earlier character if there is one, as updateAppearance needs it.
        if( shouldEdit || decorator == null ) {

            // The decorator gets the asset manager and a lookup from an id to a cell array through
            // the data session.
            decorator = CharacterDecorators.standardDecorators(getCharacterEditor().getApplication().getAssetManager(),
                                              id->getDataSession().getCellArray(id));
        }

        return shouldEdit;
    }
    
     
    public Panel getView() {
        return view;
    }
    
    /**
     * Lemur panels grow down and right from their world translation, so adding the scaled width
     * gives the top-right corner; e.g. at x 100, width 50 and scale 1 the x becomes 150 before
     * conversion to gui space.
     */
    protected Vector3f getTopRight( Panel p ) {
        Vector3f size = p.getSize();
        Vector3f scale = p.getWorldScale();
        Vector3f pos = p.getWorldTranslation().clone();
        pos.x += size.x * scale.x;
        return GuiGlobals.getInstance().getPopupState().screenToGui(pos);
    }
    
    protected Vector3f getTopLeft( Panel p ) {
        Vector3f pos = p.getWorldTranslation().clone();
        return GuiGlobals.getInstance().getPopupState().screenToGui(pos);
    }
 
    protected void resetHairColor() {
        // The button quad shares this instance; the component and the preview follow it as for a
        // chooser change.
        hairColor.set(defaultHairColor);
        // The component is written before the preview is rebuilt, because updateAppearance reads
        // the components, not the color fields.
        updateHairColor();
        updateAppearance();
    }   
        
    protected void changeHairColor() {
        // Have to manually position it based on the top left
        Vector3f pos = getTopLeft(hairColorButton);
        colorChooserPopup.setLocalTranslation(pos);
        // Setting target before seeding the chooser makes the next colorRef change land on hair.
        target = hairColor;
        colorChooser.setColor(target);
        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);        
    }
    
    protected void resetSkinColor() {
        skinColor.set(defaultSkinColor);
        updateSkinColor();
        updateAppearance();
    }
 
    protected void changeSkinColor() {
        // Have to manually position it based on the top left
        Vector3f pos = getTopLeft(skinColorButton);
        colorChooserPopup.setLocalTranslation(pos);
        target = skinColor;
        colorChooser.setColor(target);
        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);        
    }
 
    protected void closeColorPopup() {
        // Only hides the popup; target keeps pointing at the last edited color.
        colorChooserPopup.removeFromParent();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        boolean appearanceChanged = false;
       
        // Update the color model 
        if( colorRef.update() ) {
            target.set(colorRef.get());
            // Compared by identity, since both colors can hold equal values.
            if( target == hairColor ) {
                updateHairColor();
            } else if( target == skinColor ) {
                updateSkinColor();
            }   
            appearanceChanged = true;
        }
        
        if( appearanceChanged ) {
            updateAppearance();
        }
    }
    
    protected void updateHairColor() {
        log.info("----------updateHairColor()---------");
        HairColor existing = getComponent(HairColor.class);
        // Compares with the pending component, not the stored one, so an unchanged color causes no
        // write and is not counted as an edit by the editor.
        if( existing != null && Objects.equals(existing.getColor(), hairColor) ) {
            log.info("Color didn't really change");
            return;
        }
        setComponent(new HairColor(hairColor));
    }
    
    protected void updateSkinColor() {
        log.info("----------updateSkinColor()---------");
        SkinColor existing = getComponent(SkinColor.class);
        if( existing != null && Objects.equals(existing.getColor(), skinColor) ) {
            log.info("Color didn't really change");
            return;
        }
        setComponent(new SkinColor(skinColor));
    }

    /**
     * Requires a Race component, as it is dereferenced at once. Only missing base colors get
     * defaults; existing ones keep the values loaded in onSetCharacter.
     */
    @Override   
    protected void onAttach() {
        log.info("onAttach()");
        
        // Set up the default skin and hair colors
        Race race = getComponent(Race.class);
        String raceId = race.getTypeName(getCharacterEditor().getEntityData());
        
        // The first body config for the race's type name supplies both defaults; with none found,
        // both fall back to the constants.
        BodyConfig config = getCharacterEditor().getBodyConfigs().getFirst(raceId);
        if( config != null ) {
            defaultSkinColor.set(config.getSkinColor());
            defaultHairColor.set(config.getHairColor());
        } else {
            defaultSkinColor.set(DEFAULT_SKIN_COLOR);
            defaultHairColor.set(DEFAULT_HAIR_COLOR);
        }
        
        // See if we have existing ones for skin and hair, else apply the defaults
        SkinColor skin = getBaseComponent(SkinColor.class);
        if( skin == null ) {
            skinColor.set(defaultSkinColor);
            setComponent(new SkinColor(skinColor));
        }

        HairColor hair = getBaseComponent(HairColor.class);
        if( hair == null ) {
            hairColor.set(defaultHairColor);
            setComponent(new HairColor(hairColor));
        }
        
        // Always refresh the preview model
        updateAppearance();
        
        // Opened before the input group is active; onDetach closes and removes the same group and
        // listener.
        getCharacterEditor().openViewport();
        inputMapper.activateGroup(CharacterEditorFunctions.GROUP_CHARACTER_EDITOR);
        inputMapper.addAnalogListener(inputHandler, CharacterEditorFunctions.F_PAN, CharacterEditorFunctions.F_CRANE, CharacterEditorFunctions.F_ZOOM);         
    }
    
    @Override
    protected void onDetach() {
        log.info("onDetach()");
        getCharacterEditor().closeViewport();
        inputMapper.deactivateGroup(CharacterEditorFunctions.GROUP_CHARACTER_EDITOR);
        inputMapper.removeAnalogListener(inputHandler, CharacterEditorFunctions.F_PAN, CharacterEditorFunctions.F_CRANE, CharacterEditorFunctions.F_ZOOM);                 
    }
    
    /**
     * Safe to call before a model exists; updateAppearance calls it after each load, so a new
     * model keeps the current angles.
     */
    protected void updateRotation() {
        // Pitch first, then yaw
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        if( model != null ) {
            model.setLocalRotation(rot);
        }        
    }
   
    /**
     * Requires a decorator, i.e. an earlier onSetCharacter call with a non-null character.
     */
    protected void updateAppearance() {
        // Gather up all of the parts components; the preview shape
        // comes from the character session
        EntityComponent[] components = new EntityComponent[] {
                                            getComponent(Race.class),
                                            getComponent(HairColor.class),
                                            getComponent(SkinColor.class)
                                        };
                                        
        // The session maps race, hair and skin components to a shape id; the parsed full name plus
        // ".j3o" is the model asset to load.
        String shapeId = getCharacterEditor().getCharacterSession().getCharacterPreviewShapeId(components);
        log.info("ShapeId:" + shapeId);
        
        ShapeName name = ShapeName.parse(shapeId);
        String assetName = name.getFullName() + ".j3o";
       
        if( model == null || !Objects.equals(lastModelName, assetName) ) {
            log.info("Loading model:" + assetName);
            
            // The old model is detached before the new one is attached, so the viewport shows one
            // model at a time.
            if( model != null ) {
                model.removeFromParent();
            }
            
            model = getCharacterEditor().getApplication().getAssetManager().loadModel(assetName);
            lastModelName = assetName;
            
            fixLocalLighting(model);
            
            updateRotation();
            getCharacterEditor().getViewportRoot().attachChild(model);
        }        
        
        // The decorator is re-applied on every call, even when the model is reused, so color
        // changes reach the model.
        decorator.setSpatial(model);
        decorator.setShapeName(name);
        decorator.apply();
    }
    
    /**
     * Visits every geometry under the spatial and sets LocalLighting to opaque black only on
     * materials whose definition declares that parameter; the others are left as they are.
     */
    protected static void fixLocalLighting( Spatial spatial ) {
        final ColorRGBA localLighting = new ColorRGBA(0, 0, 0, 1);
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            public void visit( Geometry g ) {
                Material mat = g.getMaterial();
                log.info("geom:" + g.getName() + " ------- mat:" + mat.getName());
                
                if( mat.getMaterialDef().getMaterialParam("LocalLighting") != null ) {
                    mat.setColor("LocalLighting", localLighting);
                }                
            } 
        });
    }
 
    protected class CheckFieldsAction extends EmptyAction {

        public CheckFieldsAction() {
            super("Save and Continue");
        }

        /**
         * An empty or all-blank name leaves the page as it is. Name is set before saving so the
         * save includes it, and the page advances only after the save.
         */
        public void execute( Button source ) {
            String name = nameField.getText().trim();
            if( name.length() == 0 ) {
                return;
            }
            setComponent(new Name(name));
            getCharacterEditor().saveCharacter();
            getCharacterEditor().nextPage();
        }
    }
    
    private class ViewListener extends AbstractGuiControlListener {
 
        /**
         * Fires on every layout change of the view label, keeping the 3D viewport aligned with it.
         */
        public void reshape( GuiControl source, Vector3f pos, Vector3f size ) {
            log.info("reshape(" + pos + ", " + size + ")");
            getCharacterEditor().resizeViewport(AppearancePage.this.view);
        }
    }   
    
    /**
     * Only its analog callback matters here, because onAttach registers it only as an analog
     * listener.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {
    
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
        }
 
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( func == CharacterEditorFunctions.F_PAN ) {
                // Panning adjusts the yaw
                yaw += -value * tpf;
                // Keep yaw positive
                if( yaw < 0 ) {
                    // Wraps yaw into the range 0 to 2π, e.g. yaw 0.1 with value 1 and tpf 0.2
                    // becomes -0.1, then about 6.18; one correction is enough while a frame's step
                    // stays under 2π.
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation();
            } else if( func == CharacterEditorFunctions.F_CRANE ) {
                // Clamped, e.g. pitch 0.25 plus 0.1 gives 0.35, which is set to 0.3.
                pitch += value * tpf;
                if( pitch < minPitch ) {
                    pitch = minPitch;
                } else if( pitch > maxPitch ) {
                    pitch = maxPitch;
                }
                updateRotation();
            } else {
                log.info("unhandled id:" + func);
            }
        }
    }    
}
