// Stand-in for the GUI toolkit's ranged value model: a double value kept inside a minimum and maximum.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedObject;

/**
 *  A value between a minimum and a maximum, also readable as a percent
 *  (0..1) of that range.  Every change bumps the version.
 */
public interface RangedValueModel extends VersionedObject<Double> {

    public void setValue( double value );

    public double getValue();

    public double getMinimum();

    public double getMaximum();

    /**
     *  Sets the value to min + percent * (max - min).
     */
    public void setPercent( double percent );

    public double getPercent();
}
