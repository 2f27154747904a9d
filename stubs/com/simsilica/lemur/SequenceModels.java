// Stand-in for the GUI toolkit's sequence model factories: ranged numbers and lists.
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedReference;
import java.util.List;
import java.util.Objects;

/**
 *  Factory methods for the standard SequenceModels.
 */
public class SequenceModels {

    /**
     *  A number sequence over the given range: values step by 'step', are
     *  rounded to multiples of 'precision' and stay inside the range.  The
     *  current value lives in the range model itself.
     */
    public static SequenceModel<Double> rangedSequence( RangedValueModel range, double step, double precision ) {
        return new RangedSequence(range, step, precision);
    }

    /**
     *  A sequence over the items of a list, starting at the first item.
     *  Stepping stops at either end.
     */
    public static <T> SequenceModel<T> listSequence( List<T> list ) {
        return new ListSequence<>(list);
    }

    private static class RangedSequence implements SequenceModel<Double> {
        private final RangedValueModel range;
        private final double step;
        private final double precision;

        public RangedSequence( RangedValueModel range, double step, double precision ) {
            this.range = range;
            this.step = step;
            this.precision = precision;
        }

        protected double round( double v ) {
            if( precision > 0 ) {
                v = Math.round(v / precision) * precision;
            }
            return Math.max(range.getMinimum(), Math.min(range.getMaximum(), v));
        }

        @Override
        public void setObject( Double value ) {
            range.setValue(round(value));
        }

        @Override
        public Double getObject() {
            return range.getValue();
        }

        @Override
        public Double getNextObject( Double value ) {
            return round(value + step);
        }

        @Override
        public Double getPreviousObject( Double value ) {
            return round(value - step);
        }

        @Override
        public long getVersion() {
            return range.getVersion();
        }

        @Override
        public VersionedReference<Double> createReference() {
            return new VersionedReference<>(this);
        }
    }

    private static class ListSequence<T> implements SequenceModel<T> {
        private final List<T> list;
        private T value;
        private long version;

        public ListSequence( List<T> list ) {
            this.list = list;
            this.value = list.isEmpty() ? null : list.get(0);
        }

        @Override
        public void setObject( T value ) {
            if( Objects.equals(this.value, value) ) {
                return;
            }
            this.value = value;
            version++;
        }

        @Override
        public T getObject() {
            return value;
        }

        private T step( T from, int delta ) {
            if( list.isEmpty() ) {
                return from;
            }
            int i = list.indexOf(from) + delta;
            return list.get(Math.max(0, Math.min(list.size() - 1, i)));
        }

        @Override
        public T getNextObject( T value ) {
            return step(value, 1);
        }

        @Override
        public T getPreviousObject( T value ) {
            return step(value, -1);
        }

        @Override
        public long getVersion() {
            return version;
        }

        @Override
        public VersionedReference<T> createReference() {
            return new VersionedReference<>(this);
        }
    }
}
