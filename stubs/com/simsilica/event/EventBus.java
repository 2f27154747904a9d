// Stand-in for the event library's bus: static publish/subscribe, delivering to methods named after the event type.
package com.simsilica.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A process-wide event bus.  A listener registered for an EventType receives each
 *  published event through its method named like the type (any visibility,
 *  searched up the class chain) that takes the event class.  Events are delivered
 *  on the publishing thread.
 */
public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<EventType<?>, List<Delivery>> listeners = new ConcurrentHashMap<>();

    public static void addListener( Object listener, EventType<?>... types ) {
        for( EventType<?> type : types ) {
            Method m = findMethod(listener.getClass(), type);
            if( m == null ) {
                throw new IllegalArgumentException("No method " + type.getName() + "("
                        + type.getEventClass().getSimpleName() + ") on:" + listener.getClass());
            }
            listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(new Delivery(listener, m));
        }
    }

    public static void removeListener( Object listener, EventType<?>... types ) {
        for( EventType<?> type : types ) {
            List<Delivery> list = listeners.get(type);
            if( list != null ) {
                list.removeIf(d -> d.target == listener);
            }
        }
    }

    /**
     *  Delivers the event to every listener of the type; a listener that throws is
     *  logged and the rest still receive the event.
     */
    public static <E> void publish( EventType<E> type, E event ) {
        List<Delivery> list = listeners.get(type);
        if( list == null ) {
            return;
        }
        for( Delivery d : list ) {
            try {
                d.method.invoke(d.target, event);
            } catch( IllegalAccessException | InvocationTargetException e ) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("Error delivering " + type + " to:" + d.target, cause);
            }
        }
    }

    private static Method findMethod( Class<?> c, EventType<?> type ) {
        for( ; c != null; c = c.getSuperclass() ) {
            for( Method m : c.getDeclaredMethods() ) {
                if( m.getName().equals(type.getName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(type.getEventClass()) ) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static class Delivery {
        final Object target;
        final Method method;

        Delivery( Object target, Method method ) {
            this.target = target;
            this.method = method;
        }
    }
}
