// Stand-in for the GUI toolkit's PopupState: shows popups over the GUI with an optional click-blocking backdrop.
package com.simsilica.lemur.event;

import java.util.*;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Quad;

import com.simsilica.lemur.Command;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Panel;

/**
 *  Attaches popups to the GUI node above everything else, each with a
 *  screen-sized backdrop (transparent unless a colour is given) that catches
 *  clicks outside it: Close closes the popup on a press there, Consume blocks
 *  the click (modal), ConsumeAndClose does both.  A popup stays above its
 *  backdrop even when its owner moves it later.  A popup removed from
 *  its parent elsewhere loses its backdrop on the next update.
 */
public class PopupState extends BaseAppState {

    public enum ClickMode { Close, Consume, ConsumeAndClose }

    private final Map<Spatial, PopupInfo> popups = new LinkedHashMap<>();
    private Node guiNode;

    public PopupState() {
    }

    @Override
    protected void initialize( Application app ) {
        if( guiNode == null && app instanceof SimpleApplication ) {
            guiNode = ((SimpleApplication)app).getGuiNode();
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    public Node getGuiNode() {
        if( guiNode == null && getApplication() instanceof SimpleApplication ) {
            guiNode = ((SimpleApplication)getApplication()).getGuiNode();
        }
        if( guiNode == null ) {
            Application app = GuiGlobals.getInstance().getApplication();
            guiNode = ((SimpleApplication)app).getGuiNode();
        }
        return guiNode;
    }

    private Application app() {
        return GuiGlobals.getInstance().getApplication();
    }

    /** The GUI area in GUI units (screen pixels divided by the GUI node's scale). */
    public Vector2f getGuiSize() {
        Vector3f scale = getGuiNode().getLocalScale();
        return new Vector2f(app().getCamera().getWidth() / scale.x, app().getCamera().getHeight() / scale.y);
    }

    /** Converts screen pixels to GUI node coordinates. */
    public Vector3f screenToGui( Vector3f screen ) {
        Vector3f scale = getGuiNode().getLocalScale();
        Vector3f offset = getGuiNode().getLocalTranslation();
        return new Vector3f((screen.x - offset.x) / scale.x, (screen.y - offset.y) / scale.y, screen.z);
    }

    /** Moves the panel to the middle of the GUI, keeping its z. */
    public void centerInGui( Panel panel ) {
        Vector2f gui = getGuiSize();
        Vector3f pref = panel.getPreferredSize();
        Vector3f scale = panel.getLocalScale();
        float w = pref.x * scale.x;
        float h = pref.y * scale.y;
        panel.setLocalTranslation((gui.x - w) * 0.5f, (gui.y + h) * 0.5f, panel.getLocalTranslation().z);
    }

    public void showPopup( Spatial popup ) {
        showPopup(popup, ClickMode.Close, null, null);
    }

    public void showModalPopup( Spatial popup ) {
        showPopup(popup, ClickMode.Consume, null, null);
    }

    public void showModalPopup( Spatial popup, ColorRGBA backgroundColor ) {
        showPopup(popup, ClickMode.Consume, null, backgroundColor);
    }

    public void showPopup( Spatial popup, ClickMode mode, Command<? super PopupState> closeCommand,
                           ColorRGBA backgroundColor ) {
        if( popups.containsKey(popup) ) {
            closePopup(popup);
        }
        Node gui = getGuiNode();
        float top = topZ(gui);
        PopupInfo info = new PopupInfo(popup, mode, closeCommand);
        Vector2f size = getGuiSize();
        info.blocker = new Geometry("popup-blocker", new Quad(size.x, size.y));
        ColorRGBA color = backgroundColor != null ? backgroundColor : new ColorRGBA(0, 0, 0, 0);
        info.blocker.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
        info.blocker.setLocalTranslation(0, 0, top + 1);
        CursorEventControl.addListenersToSpatial(info.blocker, new BlockerListener(info));
        gui.attachChild(info.blocker);
        if( popup.getParent() != gui ) {
            gui.attachChild(popup);
        }
        info.keeper = new KeepAbove(top + 2);
        popup.addControl(info.keeper);
        info.keeper.controlUpdate(0);
        popups.put(popup, info);
    }

    /** The highest z used by the GUI so far. */
    private float topZ( Node gui ) {
        gui.updateGeometricState();
        BoundingVolume bv = gui.getWorldBound();
        if( bv instanceof BoundingBox ) {
            BoundingBox bb = (BoundingBox)bv;
            return Math.max(0, (bb.getCenter().z + bb.getZExtent() - gui.getWorldTranslation().z)
                               / gui.getWorldScale().z);
        }
        return 0;
    }

    public boolean isPopup( Spatial s ) {
        return popups.containsKey(s);
    }

    /** Removes the popup and its backdrop and runs its close command. */
    public void closePopup( Spatial popup ) {
        PopupInfo info = popups.remove(popup);
        if( info == null ) {
            return;
        }
        info.blocker.removeFromParent();
        popup.removeControl(info.keeper);
        popup.removeFromParent();
        if( info.closeCommand != null ) {
            info.closeCommand.execute(this);
        }
    }

    @Override
    public void update( float tpf ) {
        for( Iterator<PopupInfo> it = popups.values().iterator(); it.hasNext(); ) {
            PopupInfo info = it.next();
            if( info.popup.getParent() == null ) {
                info.blocker.removeFromParent();
                info.popup.removeControl(info.keeper);
                it.remove();
            }
        }
    }

    private static final class PopupInfo {
        final Spatial popup;
        final ClickMode mode;
        final Command<? super PopupState> closeCommand;
        Geometry blocker;
        KeepAbove keeper;

        PopupInfo( Spatial popup, ClickMode mode, Command<? super PopupState> closeCommand ) {
            this.popup = popup;
            this.mode = mode;
            this.closeCommand = closeCommand;
        }
    }

    /** Raises its popup back to the given z whenever something set it lower. */
    private static class KeepAbove extends AbstractControl {
        private final float z;

        KeepAbove( float z ) {
            this.z = z;
        }

        @Override
        protected void controlUpdate( float tpf ) {
            Vector3f pos = spatial.getLocalTranslation();
            if( pos.z < z ) {
                spatial.setLocalTranslation(pos.x, pos.y, z);
            }
        }

        @Override
        protected void controlRender( RenderManager rm, ViewPort vp ) {
        }
    }

    private class BlockerListener extends DefaultCursorListener {
        private final PopupInfo info;

        BlockerListener( PopupInfo info ) {
            this.info = info;
        }

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( info.mode != ClickMode.Close ) {
                event.setConsumed();
            }
            if( event.isPressed() && info.mode != ClickMode.Consume ) {
                closePopup(info.popup);
            }
        }
    }
}
