// Stand-in for the GUI toolkit's TabbedPanel: a row of tab buttons over the contents of the selected tab.
package com.simsilica.lemur;

import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import java.util.ArrayList;
import java.util.List;

/**
 *  Tabs with a title button each; clicking a title shows that tab's panel.
 *  The first tab added is selected.  The selection model holds the
 *  selected Tab.
 */
public class TabbedPanel extends Container {

    public static final String ELEMENT_ID = "tabbedPanel";

    private final List<Tab> tabs = new ArrayList<>();
    private final VersionedHolder<Tab> selection = new VersionedHolder<>();
    private final VersionedReference<Tab> selectionRef = selection.createReference();
    private final Container tabButtons;
    private final Container contents;

    public TabbedPanel() {
        this(new ElementId(ELEMENT_ID), null);
    }

    public TabbedPanel( ElementId elementId, String style ) {
        super(new BorderLayout(), true, elementId.child("container"), style);
        this.tabButtons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y), true,
                                                 elementId.child("tabs.container"), style),
                                   BorderLayout.Position.North);
        this.contents = addChild(new Container(new BorderLayout(), elementId.child("contents.container")),
                                 BorderLayout.Position.Center);
    }

    /**
     *  Adds a tab showing 'contents' and returns the contents.
     */
    public <T extends Panel> T addTab( String title, T contents ) {
        Tab tab = new Tab(title, contents);
        tab.button = tabButtons.addChild(new Button(title, getElementId().child("tab.button")));
        // The new tab shows at once, so a window sized right after the click sees it
        tab.button.addClickCommands(source -> setSelectedTab(tab));
        tabs.add(tab);
        if( selection.getObject() == null ) {
            selection.setObject(tab);
            showSelected();
        }
        return contents;
    }

    public VersionedHolder<Tab> getSelectionModel() {
        return selection;
    }

    public void setSelectedTab( Tab tab ) {
        selection.updateObject(tab);
        showSelected();
    }

    private void showSelected() {
        selectionRef.update();
        contents.clearChildren();
        Tab tab = selection.getObject();
        if( tab != null ) {
            contents.addChild(tab.contents, BorderLayout.Position.Center);
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        if( selectionRef.update() ) {
            showSelected();
        }
        super.updateLogicalState(tpf);
    }

    /**
     *  One tab: its title, title button and contents.
     */
    public static class Tab {
        private final String title;
        private final Panel contents;
        private Button button;

        public Tab( String title, Panel contents ) {
            this.title = title;
            this.contents = contents;
        }

        @Override
        public String toString() {
            return "Tab[" + title + "]";
        }
    }
}
