// Stand-in for the progress library's tracker view: a GUI element showing the latest open tracker's progress.
package com.simsilica.progress.view;

import java.util.function.Predicate;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

/**
 *  Shows the progress text of the most recently opened tracker whose thread the main
 *  thread filter accepts (any thread when there is no filter), or the default text
 *  when there is none.  Refreshed a few times a second.  With expand-only set, the
 *  view grows to fit longer text but never shrinks.
 */
public class TrackerView extends Container {

    public static final ElementId ELEMENT_ID = new ElementId("tracker");

    private final Label label;
    private String defaultText;
    private Predicate<Thread> mainThreadFilter;
    private boolean expandOnly = true;
    private Vector3f maxSize = new Vector3f();
    private float nextCheck;

    public TrackerView() {
        super(new BorderLayout(), ELEMENT_ID);
        this.label = addChild(new Label("", ELEMENT_ID.child("label")), BorderLayout.Position.Center);
    }

    public void setDefaultText( String text ) {
        this.defaultText = text;
        this.nextCheck = 0;
    }

    public void setMainThreadFilter( Predicate<Thread> filter ) {
        this.mainThreadFilter = filter;
        this.nextCheck = 0;
    }

    public void setExpandOnly( boolean expandOnly ) {
        this.expandOnly = expandOnly;
        this.maxSize.set(0, 0, 0);
        setPreferredSize(null);
    }

    protected String findText() {
        ProgressTracker latest = null;
        for( ProgressTrackers.ThreadTrackers tt : ProgressTrackers.getThreadTrackersList() ) {
            if( mainThreadFilter != null && !mainThreadFilter.test(tt.getThread()) ) {
                continue;
            }
            ProgressTracker t = tt.getLatest();
            if( t != null && (latest == null || t.getOpenOrder() > latest.getOpenOrder()) ) {
                latest = t;
            }
        }
        if( latest != null ) {
            return latest.getText();
        }
        return defaultText == null ? "" : defaultText;
    }

    @Override
    public void updateLogicalState( float tpf ) {
        nextCheck -= tpf;
        if( nextCheck <= 0 ) {
            nextCheck = 0.25f;
            String text = findText();
            if( !text.equals(label.getText()) ) {
                label.setText(text);
                if( expandOnly ) {
                    setPreferredSize(null);
                    Vector3f pref = getPreferredSize();
                    maxSize.maxLocal(pref);
                    setPreferredSize(maxSize.clone());
                }
            }
        }
        super.updateLogicalState(tpf);
    }
}
