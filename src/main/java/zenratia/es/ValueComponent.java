/*
 * Gives immutable subclasses value equality by reading their instance fields reflectively; equals,
 * hashCode and toString all go through values(), so equal field contents match, arrays by content.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Base of the immutable components: equality, hash and text follow the subclass's own fields
 * (arrays by content), so an unchanged value compares equal.
 */
public abstract class ValueComponent implements EntityComponent {

    /**
     * Only the runtime class's own declared fields are read, not inherited ones; static fields
     * such as constant tables are skipped, and setAccessible lets private fields be read.
     */
    private List<Field> fields() {
        List<Field> result = new ArrayList<>();
        for( Field f : getClass().getDeclaredFields() ) {
            if( !Modifier.isStatic(f.getModifiers()) ) {
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    private Object[] values() {
        List<Field> fields = fields();
        Object[] result = new Object[fields.size()];
        try {
            for( int i = 0; i < result.length; i++ ) {
                result[i] = fields.get(i).get(this);
            }
        } catch( IllegalAccessException e ) {
            throw new IllegalStateException("Cannot read fields of:" + getClass(), e);
        }
        return result;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // Classes must match exactly, so two different subclasses never compare equal even with
        // the same values; deepEquals compares int arrays element by element.
        return o != null && o.getClass() == getClass() && Arrays.deepEquals(values(), ((ValueComponent)o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values());
    }

    @Override
    public String toString() {
        List<Field> fields = fields();
        Object[] values = values();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[");
        for( int i = 0; i < values.length; i++ ) {
            sb.append(i > 0 ? ", " : "").append(fields.get(i).getName()).append("=");
            // int arrays print their elements; other values use Objects.toString, which prints
            // "null" for null.
            sb.append(values[i] instanceof int[] ? Arrays.toString((int[])values[i]) : Objects.toString(values[i]));
        }
        return sb.append("]").toString();
    }
}
