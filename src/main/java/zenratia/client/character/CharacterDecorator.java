/*
 * Contract for restyling a character model: give it a spatial and a shape name, then call apply to
 * push the changes.
 */
package zenratia.client.character;

import com.jme3.scene.Spatial;

import zenratia.shape.ShapeName;

public interface CharacterDecorator {

    public void setSpatial( Spatial s );

    public void setShapeName( ShapeName name );

    public boolean apply();

}
