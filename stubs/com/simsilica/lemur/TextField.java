// Stand-in for the GUI toolkit's TextField: a one-line editable text with caret and keyboard focus.
package com.simsilica.lemur;

import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;

import com.simsilica.lemur.component.TextComponent;
import com.simsilica.lemur.core.AbstractGuiComponent;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;

/**
 *  Shows a DocumentModel and edits it while focused (a click focuses it):
 *  printable keys insert (through the model's filter), Backspace/Delete erase,
 *  Left/Right/Home/End move the caret.  Tab, Escape and (in a single-line
 *  field) Enter are left to the key mappings.
 */
public class TextField extends Panel implements GuiGlobals.FocusTarget {

    public static final String ELEMENT_ID = "textField";

    private DocumentModel model;
    private VersionedReference<DocumentModel> modelRef;
    private final TextComponent text;
    private final Caret caret = new Caret();
    private float preferredWidth = 100;
    private boolean singleLine = true;
    private int preferredLineCount = 1;

    public TextField( String s ) {
        this(new DocumentModel(s), true, new ElementId(ELEMENT_ID), null);
    }

    public TextField( String s, ElementId elementId ) {
        this(new DocumentModel(s), true, elementId, null);
    }

    public TextField( DocumentModel model ) {
        this(model, true, new ElementId(ELEMENT_ID), null);
    }

    protected TextField( DocumentModel model, boolean applyStyles, ElementId elementId, String style ) {
        super(false, elementId, style);
        this.model = model;
        this.modelRef = model.createReference();
        this.text = new TextComponent(displayText(model.getText()));
        getGuiControl().setComponent(LAYER_TEXT, text);
        getGuiControl().setComponent("caret", caret);
        CursorEventControl.addListenersToSpatial(this, new DefaultCursorListener() {
            @Override
            public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
                if( event.isPressed() && event.getButtonIndex() == 0 ) {
                    GuiGlobals.getInstance().requestFocus(TextField.this);
                }
                event.setConsumed();
            }
        });
        if( applyStyles ) {
            applyStyles();
        }
    }

    /** The text as drawn; PasswordField masks it. */
    protected String displayText( String s ) {
        return s;
    }

    public DocumentModel getDocumentModel() {
        return model;
    }

    public String getText() {
        return model.getText();
    }

    public void setText( String s ) {
        model.setText(s);
        refresh();
    }

    public void setColor( ColorRGBA color ) {
        text.setColor(color);
    }

    public void setFontSize( float size ) {
        text.setFontSize(size);
    }

    public void setTextHAlignment( HAlignment a ) {
        text.setHAlignment(a);
    }

    public void setPreferredWidth( float width ) {
        this.preferredWidth = width;
        getGuiControl().invalidate();
    }

    /** A multi-line field takes Enter as a new line. */
    public void setSingleLine( boolean singleLine ) {
        this.singleLine = singleLine;
    }

    /** The number of lines of text the field asks room for. */
    public void setPreferredLineCount( int count ) {
        this.preferredLineCount = count;
        getGuiControl().invalidate();
    }

    private void refresh() {
        modelRef.update();
        text.setText(displayText(model.getText()));
        caret.place();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( modelRef.update() ) {
            text.setText(displayText(model.getText()));
            caret.place();
        }
        caret.blink(tpf, getGuiControl().isFocused());
        super.updateLogicalState(tpf);
    }

    @Override
    public boolean keyTyped( KeyInputEvent evt ) {
        int code = evt.getKeyCode();
        boolean enter = code == KeyInput.KEY_RETURN || code == KeyInput.KEY_NUMPADENTER;
        if( (enter && singleLine) || code == KeyInput.KEY_TAB || code == KeyInput.KEY_ESCAPE ) {
            return false;
        }
        if( !evt.isPressed() ) {
            return true;
        }
        // Up and Down keys are not handled here, so the caret cannot move between the lines of a
        // multi-line field; Lemur's TextField maps those keys to moves to the previous and next
        // line.
        switch( code ) {
            case KeyInput.KEY_BACK: model.backspace(); break;
            case KeyInput.KEY_DELETE: model.delete(); break;
            case KeyInput.KEY_LEFT: model.left(); break;
            case KeyInput.KEY_RIGHT: model.right(); break;
            case KeyInput.KEY_HOME: model.home(); break;
            case KeyInput.KEY_END: model.end(); break;
            case KeyInput.KEY_RETURN:
            case KeyInput.KEY_NUMPADENTER: model.insert('\n'); break;
            default:
                char c = evt.getKeyChar();
                if( c != 0 && !Character.isISOControl(c) ) {
                    model.insert(c);
                }
        }
        refresh();
        return true;
    }

    /** A thin bar after the character before the caret, blinking while focused. */
    private class Caret extends AbstractGuiComponent {
        private Geometry geom;
        private final Vector3f pos = new Vector3f();
        private float time;

        @Override
        protected void onAttach( Node node ) {
            if( geom == null ) {
                geom = new Geometry("caret", new Quad(1, 1));
                geom.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.White.clone(), false).getMaterial());
                geom.setCullHint(CullHint.Always);
            }
            node.attachChild(geom);
        }

        @Override
        protected void onDetach( Node node ) {
            if( geom != null ) {
                geom.removeFromParent();
            }
        }

        @Override
        public void calculatePreferredSize( Vector3f size ) {
            size.x = Math.max(size.x, preferredWidth);
            float scale = text.getFontSize() / text.getFont().getCharSet().getRenderedSize();
            size.y = Math.max(size.y, preferredLineCount * text.getFont().getCharSet().getLineHeight() * scale);
        }

        @Override
        public void reshape( Vector3f p, Vector3f size ) {
            pos.set(p);
            place();
        }

        void place() {
            if( geom == null ) {
                return;
            }
            String shown = displayText(model.getText());
            String before = shown.substring(0, Math.min(model.getCarat(), shown.length()));
            float scale = text.getFontSize() / text.getFont().getCharSet().getRenderedSize();
            int line = before.length() - before.replace("\n", "").length();
            String lastLine = before.substring(before.lastIndexOf('\n') + 1);
            float x = text.getFont().getLineWidth(lastLine) * scale;
            float h = text.getFont().getCharSet().getLineHeight() * scale;
            geom.setLocalScale(1, h, 1);
            geom.setLocalTranslation(pos.x + x, pos.y - h * (line + 1), pos.z + 0.01f);
            geom.getMaterial().setColor("Color", text.getColor());
        }

        void blink( float tpf, boolean focused ) {
            if( geom == null ) {
                return;
            }
            time = focused ? (time + tpf) % 1f : 0;
            geom.setCullHint(focused && time < 0.6f ? CullHint.Inherit : CullHint.Always);
        }
    }
}
