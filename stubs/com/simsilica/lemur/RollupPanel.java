// Stand-in for the GUI toolkit's RollupPanel: a titled section whose contents open and close.
package com.simsilica.lemur;

import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

/**
 *  A title checkbox over a contents panel; the contents show while the
 *  checkbox (the open model) is checked.  It starts open.
 */
public class RollupPanel extends Container {

    public static final String ELEMENT_ID = "rollup";

    private final Panel contents;
    // Opening or closing takes effect at once, so a window sized right after sees it
    private final CheckboxModel openModel = new DefaultCheckboxModel(true) {
        @Override
        public void setChecked( boolean checked ) {
            super.setChecked(checked);
            if( contents != null ) {
                refresh();
            }
        }
    };
    private final VersionedReference<Boolean> openRef = openModel.createReference();

    public RollupPanel( String title, Panel contents, String style ) {
        super(new BorderLayout(), true, new ElementId(ELEMENT_ID).child("container"), style);
        this.contents = contents;
        addChild(new Checkbox(title, openModel, new ElementId(ELEMENT_ID).child("title.checkbox"), style),
                 BorderLayout.Position.North);
        refresh();
    }

    public CheckboxModel getOpenModel() {
        return openModel;
    }

    public void setOpen( boolean open ) {
        openModel.setChecked(open);
        refresh();
    }

    private void refresh() {
        openRef.update();
        if( openModel.isChecked() ) {
            addChild(contents, BorderLayout.Position.Center);
        } else {
            removeChild(contents);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( openRef.update() ) {
            refresh();
        }
        super.updateLogicalState(tpf);
    }
}
