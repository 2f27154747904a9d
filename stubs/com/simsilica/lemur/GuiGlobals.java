// Stand-in for the GUI toolkit's GuiGlobals: the toolkit's shared services (input, styles, popups, focus, materials).
package com.simsilica.lemur;

import java.util.*;

import com.jme3.app.Application;
import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.font.BitmapFont;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;

import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.event.KeyFocusDispatcher;
import com.simsilica.lemur.event.MouseAppState;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.Styles;

/**
 *  Set up once with initialize(app): installs the input mapper, cursor picking,
 *  key focus, popups, the layer sorting of the GUI bucket and the styles.
 */
public class GuiGlobals {

    private static GuiGlobals instance;

    private final Application app;
    private final AssetManager assets;
    private final Styles styles = new Styles();
    private final InputMapper inputMapper;
    private final PopupState popupState;
    private final MouseAppState mouseState;
    private final KeyFocusDispatcher keyDispatcher;
    private final Set<Object> cursorRequests = new HashSet<>();
    private BitmapFont defaultFont;
    private GuiControl focus;

    protected GuiGlobals( Application app ) {
        this.app = app;
        this.assets = app.getAssetManager();
        // The focus dispatcher listens first so a focused text field can consume keys
        // before the input mapper sees them.
        this.keyDispatcher = new KeyFocusDispatcher(this);
        app.getInputManager().addRawInputListener(keyDispatcher);
        this.inputMapper = new InputMapper(app.getInputManager());
        this.mouseState = new MouseAppState(app);
        this.popupState = new PopupState();
        app.getStateManager().attachAll(inputMapper.getUpdateState(), mouseState, popupState);
        app.getGuiViewPort().getQueue().setGeometryComparator(Bucket.Gui, new LayerComparator(true));
    }

    public static void initialize( Application app ) {
        instance = new GuiGlobals(app);
    }

    /** The shared instance, or null before initialize(). */
    public static GuiGlobals getInstance() {
        return instance;
    }

    public Application getApplication() {
        return app;
    }

    public InputMapper getInputMapper() {
        return inputMapper;
    }

    public Styles getStyles() {
        return styles;
    }

    public PopupState getPopupState() {
        return popupState;
    }

    public MouseAppState getMouseState() {
        return mouseState;
    }

    public BitmapFont getDefaultFont() {
        if( defaultFont == null ) {
            defaultFont = assets.loadFont("Interface/Fonts/Default.fnt");
        }
        return defaultFont;
    }

    public Texture loadTexture( String path, boolean repeat, boolean generateMips ) {
        TextureKey key = new TextureKey(path);
        key.setGenerateMips(generateMips);
        Texture t = assets.loadTexture(key);
        if( repeat ) {
            t.setWrap(Texture.WrapMode.Repeat);
        }
        return t;
    }

    public GuiMaterial createMaterial( boolean lit ) {
        String def = lit ? "Common/MatDefs/Light/Lighting.j3md" : "Common/MatDefs/Misc/Unshaded.j3md";
        return new GuiMaterial(new Material(assets, def), lit);
    }

    public GuiMaterial createMaterial( ColorRGBA color, boolean lit ) {
        GuiMaterial result = createMaterial(lit);
        result.setColor(color);
        return result;
    }

    public GuiMaterial createMaterial( Texture texture, boolean lit ) {
        GuiMaterial result = createMaterial(ColorRGBA.White.clone(), lit);
        result.setTexture(texture);
        return result;
    }

    /** Turns cursor picking on or off; 'force' also shows or hides the mouse cursor. */
    public void setCursorEventsEnabled( boolean enabled, boolean force ) {
        mouseState.setEnabled(enabled);
        if( force ) {
            app.getInputManager().setCursorVisible(enabled);
        }
    }

    /** Shows the cursor (and turns picking on) while at least one caller asks for it. */
    public void requestCursorEnabled( Object key ) {
        cursorRequests.add(key);
        setCursorEventsEnabled(true, true);
    }

    public void releaseCursorEnabled( Object key ) {
        cursorRequests.remove(key);
        if( cursorRequests.isEmpty() ) {
            setCursorEventsEnabled(false, true);
        }
    }

    /**
     *  Gives the keyboard focus to the element (or, for a container, to its first
     *  focusable descendant such as a text field).  Null clears the focus.
     */
    public void requestFocus( Spatial s ) {
        GuiControl target = s == null ? null : findFocusable(s);
        if( target == null && s != null ) {
            target = s.getControl(GuiControl.class);
        }
        if( target == focus ) {
            return;
        }
        GuiControl old = focus;
        focus = target;
        if( old != null ) {
            old.focusLost();
        }
        if( target != null ) {
            target.focusGained();
        }
    }

    private GuiControl findFocusable( Spatial s ) {
        if( s instanceof FocusTarget ) {
            return s.getControl(GuiControl.class);
        }
        if( s instanceof com.jme3.scene.Node ) {
            for( Spatial child : ((com.jme3.scene.Node)s).getChildren() ) {
                GuiControl c = findFocusable(child);
                if( c != null ) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The focused element's node, or null. */
    public Spatial getFocus() {
        if( focus != null && !isAttachedToScene(focus.getSpatial()) ) {
            // The focused element was taken off the screen
            requestFocus(null);
        }
        return focus == null ? null : focus.getSpatial();
    }

    /** True if the spatial hangs under the scene of one of the application's viewports. */
    public boolean isAttachedToScene( Spatial s ) {
        while( s != null && s.getParent() != null ) {
            s = s.getParent();
        }
        com.jme3.renderer.RenderManager rm = app.getRenderManager();
        for( List<com.jme3.renderer.ViewPort> views : List.of(rm.getPreViews(), rm.getMainViews(), rm.getPostViews()) ) {
            for( com.jme3.renderer.ViewPort vp : views ) {
                if( vp.getScenes().contains(s) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Marks elements (text fields) that take the keyboard focus and typed keys. */
    public interface FocusTarget {
        /** Returns true if the key was used. */
        boolean keyTyped( com.jme3.input.event.KeyInputEvent evt );
    }
}
