// Stand-in for the GUI toolkit's Checkbox: a button that toggles a CheckboxModel.
package com.simsilica.lemur;

import com.jme3.math.Vector3f;

import com.simsilica.lemur.component.TextComponent;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

/**
 *  A button with a box drawn before its text ("[x]" or "[ ]"); a click calls
 *  model.setChecked(!checked), and the box follows the model.
 */
public class Checkbox extends Button {

    public static final String ELEMENT_ID = "checkbox";

    private CheckboxModel model;
    private VersionedReference<Boolean> ref;
    /**
     * This stub draws the box as text before the label, "[x] " when checked and "[ ] " when not,
     * and swaps it on each model change. Lemur's Checkbox instead shows whichever of two style-set
     * components, its onView or offView, matches the checked state.
     */
    private final TextComponent box = new TextComponent("[ ] ") {
        // The box sits before the text and takes its own width
        @Override
        public void calculatePreferredSize( Vector3f size ) {
            Vector3f t = getTextSize();
            size.x += t.x;
            size.y = Math.max(size.y, t.y);
        }

        @Override
        public void reshape( Vector3f pos, Vector3f size ) {
            Vector3f t = getTextSize();
            super.reshape(pos, new Vector3f(t.x, size.y, size.z));
            pos.x += t.x;
            size.x = Math.max(0, size.x - t.x);
        }
    };

    public Checkbox( String s ) {
        this(s, new DefaultCheckboxModel(), new ElementId(ELEMENT_ID), null);
    }

    public Checkbox( String s, CheckboxModel model ) {
        this(s, model, new ElementId(ELEMENT_ID), null);
    }

    public Checkbox( String s, CheckboxModel model, ElementId elementId, String style ) {
        super(s, false, elementId, style);
        setIcon(box);
        setModel(model);
        addClickCommands(source -> this.model.setChecked(!this.model.isChecked()));
        applyStyles();
    }

    public void setModel( CheckboxModel model ) {
        this.model = model;
        this.ref = model.createReference();
        refreshBox();
    }

    public CheckboxModel getModel() {
        return model;
    }

    public void setChecked( boolean checked ) {
        model.setChecked(checked);
        refreshBox();
    }

    private void refreshBox() {
        box.setText(model.isChecked() ? "[x] " : "[ ] ");
    }

    @Override
    public void setColor( com.jme3.math.ColorRGBA color ) {
        super.setColor(color);
        box.setColor(color);
    }

    @Override
    public void setFontSize( float size ) {
        super.setFontSize(size);
        box.setFontSize(size);
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( ref.update() ) {
            refreshBox();
        }
        super.updateLogicalState(tpf);
    }
}
