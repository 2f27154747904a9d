package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.post.filters.BloomFilter;

import org.junit.jupiter.api.Test;

public class BloomTest {

    @Test
    public void aCopiedBloomEqualsItsSourceAndAppliesItsValues() {
        Bloom night = new Bloom(0.5f, 2f, 1.5f, 0.3f, 4f);
        Bloom current = new Bloom();
        assertNotEquals(night, current);

        current.set(night);
        assertEquals(night, current);
        assertEquals(night.hashCode(), current.hashCode());

        BloomFilter filter = new BloomFilter();
        current.apply(filter);
        assertEquals(0.5f, filter.getBloomIntensity());
        assertEquals(2f, filter.getBlurScale());
        assertEquals(1.5f, filter.getDownSamplingFactor());
        assertEquals(0.3f, filter.getExposureCutOff());
        assertEquals(4f, filter.getExposurePower());
    }
}
