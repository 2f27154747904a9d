// Stand-in for the maker's character rig library: the component describing a model's animation.
package com.simsilica.crig.es;

import java.util.List;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  The animated model entity with its layers and mixes.  The entity's body position frames
 *  carry, in order, one rotation component per layer (action index) then per mix (mix value),
 *  and one position component per layer (its time).
 */
public class AnimationConfig implements EntityComponent, java.io.Serializable {

    private EntityId target;
    private List<LayerConfig> layers;
    private List<MixConfig> mixes;

    public AnimationConfig( EntityId target, List<LayerConfig> layers, List<MixConfig> mixes ) {
        this.target = target;
        this.layers = layers;
        this.mixes = mixes;
    }

    public EntityId getTarget() {
        return target;
    }

    public List<LayerConfig> getLayers() {
        return layers;
    }

    public List<MixConfig> getMixes() {
        return mixes;
    }

    @Override
    public String toString() {
        return "AnimationConfig[" + target + ", layers=" + layers + ", mixes=" + mixes + "]";
    }
}
