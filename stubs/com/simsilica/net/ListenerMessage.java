// Stand-in for the maker's networking extras: a listener call sent from the host to one client.
package com.simsilica.net;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import com.jme3.network.AbstractMessage;
import com.jme3.network.MessageConnection;

/**
 *  One call of a listener interface: the interface, the method and its arguments.
 *  The host gets a proxy of the interface whose calls are sent as these messages;
 *  the client hands each message to its listeners of that interface.  Sent with
 *  Java serialization, so it needs no registration of its own.
 */
public class ListenerMessage extends AbstractMessage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String method;
    private Object[] args;

    public ListenerMessage( Class<?> type, String method, Object[] args ) {
        this.type = type.getName();
        this.method = method;
        this.args = args == null ? new Object[0] : args;
    }

    /**
     *  Returns a listener whose calls are sent to the connection.
     */
    @SuppressWarnings("unchecked")
    public static <T> T proxy( Class<T> type, MessageConnection conn ) {
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if( m.getDeclaringClass() == Object.class ) {
                return "ListenerProxy[" + type.getSimpleName() + "]";
            }
            try {
                conn.send(new ListenerMessage(type, m.getName(), a));
            } catch( RuntimeException e ) {
                // The connection closed: nobody is listening any more
            }
            return null;
        });
    }

    public boolean isFor( Class<?> listenerType ) {
        return listenerType.getName().equals(type);
    }

    /**
     *  Calls the method of the message on the listener.
     */
    public void invoke( Object listener ) {
        for( Method m : typeMethods() ) {
            if( m.getName().equals(method) && m.getParameterCount() == args.length ) {
                try {
                    m.invoke(listener, args);
                } catch( ReflectiveOperationException e ) {
                    throw new RuntimeException("Error calling:" + this + " on:" + listener, e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No method for:" + this);
    }

    private Method[] typeMethods() {
        try {
            return Class.forName(type).getMethods();
        } catch( ClassNotFoundException e ) {
            throw new IllegalArgumentException("Unknown listener type:" + type, e);
        }
    }

    @Override
    public String toString() {
        return "ListenerMessage[" + type + "." + method + Arrays.toString(args) + "]";
    }
}
