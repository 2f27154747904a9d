package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.post.filters.RadialBlurFilter;

/**
 *  The post-processing of the main view: bloom, under water, depth of field and
 *  radial blur filters.  The filters exist from construction so settings can be
 *  edited any time; the processor is on the main viewport only while enabled.
 */
public class PostProcessingState extends BaseAppState {

    private final BloomFilter bloom = new BloomFilter(BloomFilter.GlowMode.Scene);
    private final UnderwaterFilter underwater = new UnderwaterFilter();
    private final DepthOfFieldFilter depthOfField = new DepthOfFieldFilter();
    private final RadialBlurFilter radialBlur = new RadialBlurFilter();
    /**
     * Null until initialize(); BaseAppState enables only after initialising, so onEnable() always
     * sees it set.
     */
    private FilterPostProcessor processor;

    public PostProcessingState() {
        // Off until turned on in the settings: both blur the whole view.
        depthOfField.setEnabled(false);
        radialBlur.setEnabled(false);
    }

    public BloomFilter getBloomFilter() {
        return bloom;
    }

    public UnderwaterFilter getUnderwaterFilter() {
        return underwater;
    }

    public DepthOfFieldFilter getDepthOfFieldFilter() {
        return depthOfField;
    }

    public RadialBlurFilter getRadialBlurFilter() {
        return radialBlur;
    }

    /**
     *  How far the camera is under water, 0 to 1; drives the under water filter.
     */
    public void setWaterLevel( double level ) {
        // Not clamped here; UnderwaterFilter.setWaterLevel() clamps to 0..1.
        underwater.setWaterLevel((float)level);
    }

    @Override
    protected void initialize( Application app ) {
        // Filters run in the order added, each on the previous one's output: bloom, then under
        // water, depth of field, radial blur.
        processor = new FilterPostProcessor(app.getAssetManager());
        processor.addFilter(bloom);
        processor.addFilter(underwater);
        processor.addFilter(depthOfField);
        processor.addFilter(radialBlur);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getApplication().getViewPort().addProcessor(processor);
    }

    @Override
    protected void onDisable() {
        // Only detaches the processor; the filters and their settings remain for the next enable.
        getApplication().getViewPort().removeProcessor(processor);
    }
}
