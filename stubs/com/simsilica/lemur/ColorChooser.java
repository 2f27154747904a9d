// Stand-in for the GUI toolkit's ColorChooser: red, green and blue sliders with a swatch of the result.
package com.simsilica.lemur;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

/**
 *  Edits a color with one slider per channel (0..1) and shows it in a
 *  swatch.  Each slider change puts a new ColorRGBA into the model;
 *  setColor() copies the given color in.
 */
public class ColorChooser extends Container {

    public static final String ELEMENT_ID = "colorChooser";

    private final VersionedHolder<ColorRGBA> model = new VersionedHolder<>(new ColorRGBA(ColorRGBA.White));
    private final DefaultRangedValueModel[] channels = new DefaultRangedValueModel[3];
    private final VersionedReference<?>[] refs = new VersionedReference<?>[3];
    private final QuadBackgroundComponent swatchColor = new QuadBackgroundComponent(new ColorRGBA(ColorRGBA.White));

    public ColorChooser( ElementId elementId ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last), true, elementId, null);
        Panel swatch = addChild(new Panel(elementId.child("swatch")), 0, 1);
        // Wide enough that a chooser popped up over a colour button hides it whole
        swatch.setPreferredSize(new Vector3f(240, 24, 0));
        swatch.setBackground(swatchColor);
        String[] names = { "R:", "G:", "B:" };
        for( int i = 0; i < 3; i++ ) {
            addChild(new Label(names[i], elementId.child("channel.label")), i + 1, 0);
            channels[i] = new DefaultRangedValueModel(0, 1, 1);
            refs[i] = channels[i].createReference();
            Slider slider = addChild(new Slider(channels[i], Axis.X), i + 1, 1);
            slider.setDelta(1.0 / 32);
        }
    }

    public VersionedHolder<ColorRGBA> getModel() {
        return model;
    }

    public void setColor( ColorRGBA color ) {
        channels[0].setValue(color.r);
        channels[1].setValue(color.g);
        channels[2].setValue(color.b);
        for( VersionedReference<?> ref : refs ) {
            ref.update();
        }
        model.updateObject(new ColorRGBA(color.r, color.g, color.b, color.a));
        swatchColor.setColor(model.getObject().clone());
    }

    @Override
    public void updateLogicalState( float tpf ) {
        boolean changed = false;
        for( VersionedReference<?> ref : refs ) {
            changed |= ref.update();
        }
        if( changed ) {
            ColorRGBA old = model.getObject();
            ColorRGBA color = new ColorRGBA((float)channels[0].getValue(), (float)channels[1].getValue(),
                                            (float)channels[2].getValue(), old == null ? 1 : old.a);
            model.updateObject(color);
            swatchColor.setColor(color.clone());
        }
        super.updateLogicalState(tpf);
    }
}
