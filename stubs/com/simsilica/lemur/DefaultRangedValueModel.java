// Stand-in for the GUI toolkit's default ranged value model: a clamped double with a version.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedReference;

/**
 *  A RangedValueModel that clamps its value into [min, max].  The no-arg
 *  model spans 0..100 and starts at 0.
 */
public class DefaultRangedValueModel implements RangedValueModel {

    private double min;
    private double max;
    private double value;
    private long version;

    public DefaultRangedValueModel() {
        this(0, 100, 0);
    }

    public DefaultRangedValueModel( double min, double max, double value ) {
        this.min = min;
        this.max = Math.max(min, max);
        this.value = clamp(value);
    }

    protected double clamp( double v ) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void setValue( double value ) {
        value = clamp(value);
        if( value == this.value ) {
            return;
        }
        this.value = value;
        version++;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public double getMinimum() {
        return min;
    }

    @Override
    public double getMaximum() {
        return max;
    }

    @Override
    public void setPercent( double percent ) {
        setValue(min + percent * (max - min));
    }

    @Override
    public double getPercent() {
        return max == min ? 0 : (value - min) / (max - min);
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public Double getObject() {
        return value;
    }

    @Override
    public VersionedReference<Double> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public String toString() {
        return "DefaultRangedValueModel[" + min + ".." + max + ", value=" + value + "]";
    }
}
