// Stand-in for the maker's character rig library: a rig over the engine's AnimComposer.
package com.simsilica.crig.jme;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.tween.action.Action;
import com.jme3.anim.tween.action.BlendAction;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

/**
 *  Plays layer actions (or clips of that name) through the model's AnimComposer, making layers
 *  as needed; a mix sets the blend value of the blend action of that name.
 */
public class AnimComposerRig implements CharacterRig {

    private final AnimComposer composer;

    public AnimComposerRig( AnimComposer composer ) {
        this.composer = composer;
    }

    /**
     *  Returns a rig for the first AnimComposer in the model, or null when it has none.
     */
    public static CharacterRig createRig( Spatial model ) {
        AnimComposer composer = findComposer(model);
        return composer == null ? null : new AnimComposerRig(composer);
    }

    protected static AnimComposer findComposer( Spatial s ) {
        AnimComposer result = s.getControl(AnimComposer.class);
        if( result == null && s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                result = findComposer(child);
                if( result != null ) {
                    break;
                }
            }
        }
        return result;
    }

    protected void ensureLayer( String layer ) {
        if( composer.getLayer(layer) == null ) {
            composer.makeLayer(layer, null);
        }
    }

    @Override
    public void setLayerAction( String layer, String action ) {
        ensureLayer(layer);
        if( action == null || (!composer.hasAction(action) && composer.getAnimClip(action) == null) ) {
            composer.removeCurrentAction(layer);
        } else {
            composer.setCurrentAction(action, layer);
        }
    }

    @Override
    public void setMix( String blendName, double value ) {
        if( !composer.hasAction(blendName) ) {
            return;
        }
        Action action = composer.action(blendName);
        if( action instanceof BlendAction ) {
            ((BlendAction)action).getBlendSpace().setValue((float)value);
        }
    }

    @Override
    public double getTime( String layer ) {
        return composer.getLayer(layer) == null ? 0 : composer.getTime(layer);
    }

    @Override
    public void setTime( String layer, double time ) {
        if( composer.getLayer(layer) != null && composer.getCurrentAction(layer) != null ) {
            composer.setTime(layer, time);
        }
    }
}
