// Stand-in for the GUI toolkit's style Attributes: named values applied to an element's setters.
package com.simsilica.lemur.style;

import java.lang.reflect.Method;
import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.lemur.core.AbstractGuiComponent;

/**
 *  Name/value pairs of one selector.  Applying them calls the element's
 *  one-argument setter of the same name ("fontSize" calls setFontSize(...)).
 */
public class Attributes {

    static Logger log = LoggerFactory.getLogger(Attributes.class);

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Attributes set( String name, Object value ) {
        values.put(name, value);
        return this;
    }

    Map<String, Object> getMap() {
        return values;
    }

    void merge( Attributes other ) {
        values.putAll(other.values);
    }

    /**
     *  Calls target.setXxx(value) for each attribute that has such a setter.
     *  Components are cloned so that each element gets its own.
     */
    public void applyTo( Object target ) {
        for( Map.Entry<String, Object> e : values.entrySet() ) {
            String name = e.getKey();
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Object value = e.getValue();
            if( value instanceof AbstractGuiComponent ) {
                value = ((AbstractGuiComponent)value).clone();
            }
            // Matches any public one-argument method named "set" plus the capitalized attribute
            // name. In this stub, unlike Lemur, which applies style values only through setters
            // marked with its StyleAttribute annotation and looks them up by the annotation's
            // attribute name.
            Method m = findSetter(target.getClass(), setter, value);
            if( m == null ) {
                log.debug("No setter " + setter + " on " + target.getClass().getSimpleName());
                continue;
            }
            try {
                m.invoke(target, convert(value, m.getParameterTypes()[0]));
            } catch( Exception ex ) {
                throw new RuntimeException("Error applying style attribute " + name + " to " + target, ex);
            }
        }
    }

    private static Method findSetter( Class<?> type, String name, Object value ) {
        for( Method m : type.getMethods() ) {
            if( m.getName().equals(name) && m.getParameterCount() == 1
                    && accepts(m.getParameterTypes()[0], value) ) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts( Class<?> p, Object value ) {
        if( value == null ) {
            return !p.isPrimitive();
        }
        if( value instanceof Number ) {
            if( p == float.class || p == int.class || p == double.class || p == long.class
                    || p == Float.class || p == Integer.class || p == Double.class ) {
                return true;
            }
        }
        if( value instanceof Boolean && p == boolean.class ) {
            return true;
        }
        return p.isInstance(value);
    }

    private static Object convert( Object value, Class<?> p ) {
        if( value instanceof Number ) {
            Number n = (Number)value;
            if( p == float.class || p == Float.class ) {
                return n.floatValue();
            } else if( p == int.class || p == Integer.class ) {
                return n.intValue();
            } else if( p == double.class || p == Double.class ) {
                return n.doubleValue();
            } else if( p == long.class ) {
                return n.longValue();
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return "Attributes" + values;
    }
}
