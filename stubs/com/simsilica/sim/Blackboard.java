// Stand-in for the simulation library's blackboard: shared named values with watchers and late-arrival callbacks.
package com.simsilica.sim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 *  Values shared between loosely coupled parts, keyed by a string or a class.
 *  Watchers of a key are called with each value set for it, listeners with every
 *  value set, and onInitialize callbacks once, as soon as their key has a value.
 *  Callbacks run on the thread that sets the value.
 */
public class Blackboard {

    private final Map<Object, Object> values = new HashMap<>();
    private final Map<Object, List<Consumer>> watchers = new HashMap<>();
    private final Map<Object, List<Consumer>> initializers = new HashMap<>();
    private final List<BlackboardListener> listeners = new CopyOnWriteArrayList<>();

    /**
     *  Sets the value for a key, a string or a class.
     */
    public void set( Object key, Object value ) {
        setValue(key, value);
    }

    /**
     *  Sets the value only if it differs from the current one.  Returns true if it was set.
     */
    public boolean update( String key, Object value ) {
        synchronized( this ) {
            if( values.containsKey(key) && Objects.equals(values.get(key), value) ) {
                return false;
            }
        }
        setValue(key, value);
        return true;
    }

    public synchronized <T> T get( Class<T> type ) {
        return type.cast(values.get(type));
    }

    /**
     *  Returns the value for the key, or the supplier's value when the key has none.
     */
    @SuppressWarnings("unchecked")
    public <T> T get( String key, Supplier<T> defaultValue ) {
        synchronized( this ) {
            if( values.containsKey(key) ) {
                return (T)values.get(key);
            }
        }
        return defaultValue.get();
    }

    /**
     *  Calls the callback once with the key's value: now if it is set, else when it is.
     */
    public <T> void onInitialize( Class<T> type, Consumer<T> callback ) {
        T value;
        synchronized( this ) {
            if( !values.containsKey(type) ) {
                initializers.computeIfAbsent(type, k -> new ArrayList<>()).add(callback);
                return;
            }
            value = type.cast(values.get(type));
        }
        callback.accept(value);
    }

    /**
     *  Calls the watcher with every value set for the key from now on, and with the
     *  current value at once if there is one.
     */
    public <T> void watch( Object key, Consumer<T> watcher ) {
        Object value;
        boolean present;
        synchronized( this ) {
            watchers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(watcher);
            present = values.containsKey(key);
            value = values.get(key);
        }
        if( present ) {
            watcher.accept((T)value);
        }
    }

    public synchronized <T> void unwatch( Object key, Consumer<T> watcher ) {
        List<Consumer> list = watchers.get(key);
        if( list != null ) {
            list.remove(watcher);
        }
    }

    public void addBlackboardListener( BlackboardListener l ) {
        listeners.add(l);
    }

    public void removeBlackboardListener( BlackboardListener l ) {
        listeners.remove(l);
    }

    @SuppressWarnings("unchecked")
    protected void setValue( Object key, Object value ) {
        List<Consumer> init;
        List<Consumer> watching;
        synchronized( this ) {
            values.put(key, value);
            init = initializers.remove(key);
            watching = watchers.get(key);
        }
        String id = key instanceof Class ? ((Class)key).getName() : String.valueOf(key);
        for( BlackboardListener l : listeners ) {
            l.valueSet(id, value == null ? null : value.getClass(), value);
        }
        if( watching != null ) {
            for( Consumer c : watching ) {
                c.accept(value);
            }
        }
        if( init != null ) {
            for( Consumer c : init ) {
                c.accept(value);
            }
        }
    }
}
