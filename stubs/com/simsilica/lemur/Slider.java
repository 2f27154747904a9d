// Stand-in for the GUI toolkit's Slider: a thumb on a track that edits a RangedValueModel.
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;

/**
 *  Shows the value of a RangedValueModel as a thumb on a track, with a
 *  button at each end.  Dragging the thumb, clicking the track or the end
 *  buttons change the model.  A vertical slider has its maximum at the top.
 *  The no-model slider ranges 0..100.
 */
public class Slider extends Container {

    public static final String ELEMENT_ID = "slider";

    private static final float THUMB = 12;
    private static final float LENGTH = 100;

    private final Axis axis;
    private final RangedValueModel model;
    private final VersionedReference<Double> ref;
    private final Panel track;
    private final Button thumb;
    private double delta;

    public Slider( Axis axis ) {
        this(new DefaultRangedValueModel(), axis);
    }

    public Slider( RangedValueModel model ) {
        this(model, Axis.X);
    }

    public Slider( RangedValueModel model, Axis axis ) {
        super(new BorderLayout(), true, new ElementId(ELEMENT_ID), null);
        this.axis = axis;
        this.model = model;
        this.ref = model.createReference();
        // The end buttons' step starts at a twentieth of the range in this stub, whereas Lemur's
        // Slider starts its delta at 1 whatever the range.
        this.delta = (model.getMaximum() - model.getMinimum()) / 20;

        ElementId id = getElementId();
        Button dec = new Button(axis == Axis.X ? "-" : "v", id.child("down.button"));
        dec.addClickCommands(source -> model.setValue(model.getValue() - delta));
        Button inc = new Button(axis == Axis.X ? "+" : "^", id.child("up.button"));
        inc.addClickCommands(source -> model.setValue(model.getValue() + delta));

        track = new Panel(id.child("range"));
        if( track.getBackground() == null ) {
            track.setBackground(new QuadBackgroundComponent(new ColorRGBA(0.2f, 0.2f, 0.2f, 0.5f)));
        }
        thumb = new Button("", id.child("thumb.button"));
        thumb.setPreferredSize(new Vector3f(THUMB, THUMB, 0));
        if( thumb.getBackground() == null ) {
            thumb.setBackground(new QuadBackgroundComponent(new ColorRGBA(0.8f, 0.8f, 0.8f, 1)));
        }
        track.attachChild(thumb);

        if( axis == Axis.X ) {
            track.setPreferredSize(new Vector3f(LENGTH, THUMB, 0));
            addChild(dec, BorderLayout.Position.West);
            addChild(inc, BorderLayout.Position.East);
        } else {
            track.setPreferredSize(new Vector3f(THUMB, LENGTH, 0));
            addChild(inc, BorderLayout.Position.North);
            addChild(dec, BorderLayout.Position.South);
        }
        addChild(track, BorderLayout.Position.Center);

        CursorEventControl.addListenersToSpatial(track, new TrackListener());
        CursorEventControl.addListenersToSpatial(thumb, new ThumbListener());
    }

    public RangedValueModel getModel() {
        return model;
    }

    /**
     *  The amount the end buttons add or remove, by default a twentieth of
     *  the range.
     */
    public void setDelta( double delta ) {
        this.delta = delta;
    }

    /** The track length the thumb moves along. */
    private float range() {
        Vector3f size = track.getSize();
        return Math.max(1, (axis == Axis.X ? size.x : size.y) - THUMB);
    }

    @Override
    public void updateLogicalState( float tpf ) {
        ref.update();
        super.updateLogicalState(tpf);
        Vector3f size = track.getSize();
        float along = (float)(model.getPercent() * range());
        if( axis == Axis.X ) {
            thumb.setLocalTranslation(along, -(size.y - THUMB) * 0.5f, 0.5f);
        } else {
            thumb.setLocalTranslation((size.x - THUMB) * 0.5f, -(range() - along), 0.5f);
        }
    }

    private class TrackListener extends DefaultCursorListener {
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( !event.isPressed() || event.getButtonIndex() != 0 || event.getCollision() == null ) {
                return;
            }
            event.setConsumed();
            Vector3f local = track.worldToLocal(event.getCollision().getContactPoint(), null);
            if( axis == Axis.X ) {
                model.setPercent((local.x - THUMB * 0.5f) / range());
            } else {
                model.setPercent(1 - (-local.y - THUMB * 0.5f) / range());
            }
        }
    }

    private class ThumbListener extends DefaultCursorListener {
        private boolean dragging;
        private float xStart, yStart;
        private double startPercent;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() != 0 ) {
                return;
            }
            event.setConsumed();
            dragging = event.isPressed();
            xStart = event.getX();
            yStart = event.getY();
            startPercent = model.getPercent();
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            if( !dragging ) {
                return;
            }
            // Screen pixels to track units, allowing for any scale on the way to the screen
            Vector3f scale = track.getWorldScale();
            double moved = axis == Axis.X ? (event.getX() - xStart) / scale.x
                                          : (event.getY() - yStart) / scale.y;
            model.setPercent(startPercent + moved / range());
        }
    }
}
