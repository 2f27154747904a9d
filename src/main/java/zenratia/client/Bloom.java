/*
 * Holds five bloom settings as one value object. Values come from the field initialisers or the
 * full constructor, set copies another instance field by field, and apply pushes all five into a
 * BloomFilter. equals and hashCode cover the same five fields, so a saved copy can be compared
 * with the current settings.
 */
package zenratia.client;

import com.jme3.post.filters.BloomFilter;

import java.util.Objects;

/**
 *  A set of bloom filter values that can be compared, copied and applied to a
 *  BloomFilter.  The defaults are the filter's own defaults.
 */
public class Bloom {

    private float intensity = 2;
    private float blurScale = 1.5f;
    private float downSamplingFactor = 1;
    private float exposureCutOff = 0;
    private float exposurePower = 5;

    /**
     * Keeps the initialiser values above.
     */
    public Bloom() {
    }

    public Bloom( float intensity, float blurScale, float downSamplingFactor,
                  float exposureCutOff, float exposurePower ) {
        this.intensity = intensity;
        this.blurScale = blurScale;
        this.downSamplingFactor = downSamplingFactor;
        this.exposureCutOff = exposureCutOff;
        this.exposurePower = exposurePower;
    }

    /**
     *  Copies the values of the other bloom into this one.
     */
    public void set( Bloom other ) {
        // The other bloom must not be null. This instance keeps its identity and only takes over
        // the values, so references held elsewhere see the change.
        this.intensity = other.intensity;
        this.blurScale = other.blurScale;
        this.downSamplingFactor = other.downSamplingFactor;
        this.exposureCutOff = other.exposureCutOff;
        this.exposurePower = other.exposurePower;
    }

    /**
     *  Writes these values into the filter.
     */
    public void apply( BloomFilter filter ) {
        // All five setters run on every call, changed or not.
        filter.setBloomIntensity(intensity);
        filter.setBlurScale(blurScale);
        filter.setDownSamplingFactor(downSamplingFactor);
        filter.setExposureCutOff(exposureCutOff);
        filter.setExposurePower(exposurePower);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Bloom) ) {
            return false;
        }
        Bloom other = (Bloom)o;
        // Floats compare with ==, so each field must match exactly.
        return intensity == other.intensity && blurScale == other.blurScale
            && downSamplingFactor == other.downSamplingFactor
            && exposureCutOff == other.exposureCutOff && exposurePower == other.exposurePower;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(intensity, blurScale, downSamplingFactor, exposureCutOff, exposurePower);
    }

    @Override
    public String toString() {
        return "Bloom[intensity=" + intensity + ", blurScale=" + blurScale + ", downSamplingFactor=" + downSamplingFactor
                + ", exposureCutOff=" + exposureCutOff + ", exposurePower=" + exposurePower + "]";
    }
}
