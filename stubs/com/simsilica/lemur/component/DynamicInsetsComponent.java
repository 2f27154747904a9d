// Stand-in for the GUI toolkit's DynamicInsetsComponent: shares the spare space around the content by weights.
package com.simsilica.lemur.component;

import com.jme3.math.Vector3f;

import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.core.GuiComponent;

/**
 *  Insets given as weights of the space left over beyond the content's preferred
 *  size: (1,1,1,1) centres the content, (0,0,1,1) keeps it top-left.
 */
public class DynamicInsetsComponent extends InsetsComponent {

    public DynamicInsetsComponent( float top, float left, float bottom, float right ) {
        super(new Insets3f(top, left, bottom, right));
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    /**
     *  The element's preferred size (a fixed one if set) less what the components
     *  outside this one add to it, asked fresh at each layout.
     */
    protected Vector3f innerPreferredSize() {
        if( getGuiControl() == null ) {
            return new Vector3f();
        }
        Vector3f inner = getGuiControl().getPreferredSize().clone();
        Vector3f outer = new Vector3f();
        for( GuiComponent c : getGuiControl().getComponents() ) {
            if( c == this ) {
                break;
            }
            c.calculatePreferredSize(outer);
        }
        return inner.subtractLocal(outer);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        Vector3f inner = innerPreferredSize();
        if( inner.x == 0 || inner.y == 0 ) {
            // Content that asks for no area (like an image icon under empty text) fills it all
            return;
        }
        Insets3f weights = getInsets();
        float extraX = Math.max(0, size.x - inner.x);
        float extraY = Math.max(0, size.y - inner.y);
        float sx = weights.left + weights.right;
        float sy = weights.top + weights.bottom;
        float left = sx == 0 ? 0 : extraX * weights.left / sx;
        float top = sy == 0 ? 0 : extraY * weights.top / sy;
        pos.x += left;
        pos.y -= top;
        size.x -= sx == 0 ? 0 : extraX;
        size.y -= sy == 0 ? 0 : extraY;
    }
}
