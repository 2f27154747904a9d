// Stand-in for the GUI toolkit's CallMethodAction: an Action that calls a named method on an object.
package com.simsilica.lemur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *  Calls target.method() (or method(Button)) by reflection, protected and
 *  private-class methods included.  Without a name the name comes from the
 *  method: "leaveWorld" becomes "Leave World".
 */
public class CallMethodAction extends Action {

    private final Object target;
    private final Method method;

    public CallMethodAction( Object target, String methodName ) {
        this(null, target, methodName);
    }

    public CallMethodAction( String name, Object target, String methodName ) {
        super(name != null ? name : toName(methodName));
        this.target = target;
        this.method = findMethod(target.getClass(), methodName);
    }

    /** "createNewWorld" gives "Create New World". */
    public static String toName( String methodName ) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < methodName.length(); i++ ) {
            char c = methodName.charAt(i);
            if( i == 0 ) {
                sb.append(Character.toUpperCase(c));
            } else {
                if( Character.isUpperCase(c) ) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Method findMethod( Class<?> type, String name ) {
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            Method found = null;
            for( Method m : c.getDeclaredMethods() ) {
                if( !m.getName().equals(name) ) {
                    continue;
                }
                if( m.getParameterCount() == 0 ) {
                    found = m;
                    break;
                }
                if( m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(Button.class) ) {
                    found = m;
                }
            }
            if( found != null ) {
                found.setAccessible(true);
                return found;
            }
        }
        throw new IllegalArgumentException("No method " + name + "() on " + type);
    }

    @Override
    public void execute( Button source ) {
        try {
            if( method.getParameterCount() == 0 ) {
                method.invoke(target);
            } else {
                method.invoke(target, source);
            }
        } catch( InvocationTargetException e ) {
            Throwable cause = e.getCause();
            if( cause instanceof RuntimeException ) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException("Error calling " + method, cause);
        } catch( IllegalAccessException e ) {
            throw new RuntimeException("Error calling " + method, e);
        }
    }
}
