// Stand-in for the maker's entity system: ready-made component filters.
package com.simsilica.es;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 *  Builds filters that compare a component's field (read by reflection) and combine filters.
 */
public class Filters {

    /**
     *  Passes components of the type whose named field equals value (value may be null;
     *  numbers compare by value, so an int field matches a Long of the same value).
     */
    public static <T extends EntityComponent> ComponentFilter<T> fieldEquals( Class<T> type, String field, Object value ) {
        return new FieldEquals<>(type, field, value);
    }

    /**
     *  Passes components that pass any of the filters (none with no filters).
     */
    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> or( Class<T> type, ComponentFilter<? extends T>... operands ) {
        return new Combined<>(type, false, operands);
    }

    /**
     *  Passes components that pass all of the filters.
     */
    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> and( Class<T> type, ComponentFilter<? extends T>... operands ) {
        return new Combined<>(type, true, operands);
    }

    private static Field findField( Class<?> type, String name ) {
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch( NoSuchFieldException e ) {
                // Try the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + type);
    }

    static boolean valuesEqual( Object a, Object b ) {
        if( a instanceof Number && b instanceof Number ) {
            if( a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float ) {
                return ((Number)a).doubleValue() == ((Number)b).doubleValue();
            }
            return ((Number)a).longValue() == ((Number)b).longValue();
        }
        return Objects.equals(a, b);
    }

    private static class FieldEquals<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final Field field;
        private final Object value;

        public FieldEquals( Class<T> type, String fieldName, Object value ) {
            this.type = type;
            this.field = findField(type, fieldName);
            this.value = value;
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            if( !type.isInstance(c) ) {
                return false;
            }
            try {
                return valuesEqual(field.get(c), value);
            } catch( IllegalAccessException e ) {
                throw new RuntimeException("Error reading field:" + field, e);
            }
        }
    }

    private static class Combined<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final boolean all;
        private final ComponentFilter<? extends T>[] operands;

        public Combined( Class<T> type, boolean all, ComponentFilter<? extends T>[] operands ) {
            this.type = type;
            this.all = all;
            this.operands = operands.clone();
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            for( ComponentFilter<? extends T> f : operands ) {
                if( f == null ) {
                    continue;
                }
                if( f.evaluate(c) != all ) {
                    return !all;
                }
            }
            return all;
        }
    }
}
