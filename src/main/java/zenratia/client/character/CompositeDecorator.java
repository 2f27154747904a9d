/*
 * Lets several decorators act as one by forwarding each call to every delegate, in the order given
 * to the constructor.
 */
package zenratia.client.character;

import com.jme3.scene.Spatial;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(CompositeDecorator.class);

    private CharacterDecorator[] delegates;

    public CompositeDecorator( CharacterDecorator... delegates ) {
        this.delegates = delegates;
    }

    @Override
    public void setSpatial( Spatial s ) {
        for( CharacterDecorator delegate : delegates ) {
            delegate.setSpatial(s);
        }
    }

    @Override
    public void setShapeName( ShapeName name ) {
        for( CharacterDecorator delegate : delegates ) {
            delegate.setShapeName(name);
        }
    }

    @Override
    public boolean apply() {
        boolean result = false;
        // No early exit: every delegate is applied each time, and the result is true if at least
        // one of them did work.
        for( CharacterDecorator delegate : delegates ) {
            if( delegate.apply() ) {
                result = true;
            }
        }
        return result;
    }

}
