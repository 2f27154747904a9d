// Stand-in for the event library's event type: a named kind of event with its event class.
package com.simsilica.event;

/**
 *  A named event kind.  Listeners receive it through a method of the same name
 *  taking the event class.
 */
public final class EventType<E> {

    private final String name;
    private final Class<E> eventClass;

    private EventType( String name, Class<E> eventClass ) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public static <E> EventType<E> create( String name, Class<E> eventClass ) {
        return new EventType<>(name, eventClass);
    }

    public String getName() {
        return name;
    }

    public Class<E> getEventClass() {
        return eventClass;
    }

    @Override
    public String toString() {
        return "EventType[" + name + ", " + eventClass.getSimpleName() + "]";
    }
}
