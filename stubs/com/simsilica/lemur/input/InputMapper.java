// Stand-in for the GUI toolkit's InputMapper: maps keys, buttons and axes (with modifiers) to functions.
package com.simsilica.lemur.input;

import java.lang.reflect.Method;
import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.InputManager;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.*;

/**
 *  Listens on the jME InputManager.  A mapping turns its function on (with its
 *  bias, Positive by default) while its primary input and all its modifiers are
 *  held, unless a held mapping of the same primary with more modifiers takes the
 *  input; axes give their value times the bias.  State listeners hear every change
 *  of a function's state, analog listeners get the value each frame it is not
 *  zero.  A named group is silent until activated (and reset to Off when deactivated);
 *  functions without a group always work.
 *  Primaries and modifiers are key codes (Integer), Buttons or Axes.
 */
public class InputMapper implements RawInputListener {

    static Logger log = LoggerFactory.getLogger(InputMapper.class);

    private static final double DEAD_ZONE = 0.1;
    private static final double MOUSE_SCALE = 0.01;

    private final InputManager inputManager;
    private final Map<FunctionId, Function> functions = new LinkedHashMap<>();
    private final Set<Object> pressed = new HashSet<>();
    private final Map<Axis, Double> axisValues = new HashMap<>();
    private final Set<Axis> mouseAxes = new HashSet<>(List.of(Axis.MOUSE_X, Axis.MOUSE_Y, Axis.MOUSE_WHEEL));
    private final Set<String> activeGroups = new HashSet<>();
    private double lastTpf = 0.016;

    public InputMapper( InputManager inputManager ) {
        this.inputManager = inputManager;
        if( inputManager != null ) {
            inputManager.addRawInputListener(this);
        }
    }

    /** A mapping of one primary input (plus modifiers) to a function. */
    public static class Mapping {
        private final FunctionId function;
        private final InputState bias;
        private final Object primary;
        private final List<Object> modifiers;

        Mapping( FunctionId function, InputState bias, Object primary, List<Object> modifiers ) {
            this.function = function;
            this.bias = bias;
            this.primary = primary;
            this.modifiers = modifiers;
        }
    }

    private static final class Function {
        final FunctionId id;
        final List<Mapping> mappings = new ArrayList<>();
        final List<StateFunctionListener> stateListeners = new ArrayList<>();
        final List<AnalogFunctionListener> analogListeners = new ArrayList<>();
        InputState state = InputState.Off;

        Function( FunctionId id ) {
            this.id = id;
        }
    }

    private Function function( FunctionId id ) {
        return functions.computeIfAbsent(id, Function::new);
    }

    public Mapping map( FunctionId function, Object primary, Object... modifiers ) {
        return map(function, InputState.Positive, primary, modifiers);
    }

    public Mapping map( FunctionId function, InputState bias, Object primary, Object... modifiers ) {
        Mapping m = new Mapping(function, bias, normalize(primary), normalizeAll(modifiers));
        function(function).mappings.add(m);
        return m;
    }

    private static Object normalize( Object input ) {
        if( input instanceof Number ) {
            return ((Number)input).intValue();
        }
        return input;
    }

    private static List<Object> normalizeAll( Object[] inputs ) {
        List<Object> result = new ArrayList<>();
        for( Object o : inputs ) {
            result.add(normalize(o));
        }
        return result;
    }

    public boolean hasMappings( FunctionId function ) {
        Function f = functions.get(function);
        return f != null && !f.mappings.isEmpty();
    }

    public void addStateListener( StateFunctionListener l, FunctionId... ids ) {
        for( FunctionId id : ids ) {
            function(id).stateListeners.add(l);
        }
    }

    public void removeStateListener( StateFunctionListener l, FunctionId... ids ) {
        for( FunctionId id : ids ) {
            function(id).stateListeners.remove(l);
        }
    }

    public void addAnalogListener( AnalogFunctionListener l, FunctionId... ids ) {
        for( FunctionId id : ids ) {
            function(id).analogListeners.add(l);
        }
    }

    public void removeAnalogListener( AnalogFunctionListener l, FunctionId... ids ) {
        for( FunctionId id : ids ) {
            function(id).analogListeners.remove(l);
        }
    }

    /** Calls target.method() when the function turns Positive. */
    public void addDelegate( FunctionId id, Object target, String method ) {
        addDelegate(id, target, method, false);
    }

    /** With passState, calls target.method(InputState) on every change instead. */
    public void addDelegate( FunctionId id, Object target, String method, boolean passState ) {
        function(id).stateListeners.add(new Delegate(target, method, passState));
    }

    public void removeDelegate( FunctionId id, Object target, String method ) {
        Function f = functions.get(id);
        if( f != null ) {
            f.stateListeners.removeIf(l -> l instanceof Delegate
                    && ((Delegate)l).target == target && ((Delegate)l).methodName.equals(method));
        }
    }

    public void activateGroup( String group ) {
        activeGroups.add(group);
    }

    public void deactivateGroup( String group ) {
        if( !activeGroups.remove(group) ) {
            return;
        }
        for( Function f : functions.values() ) {
            if( Objects.equals(group, f.id.getGroup()) && f.state != InputState.Off ) {
                f.state = InputState.Off;
                for( StateFunctionListener l : new ArrayList<>(f.stateListeners) ) {
                    l.valueChanged(f.id, InputState.Off, lastTpf);
                }
            }
        }
    }

    public boolean isGroupActive( String group ) {
        return group == null || activeGroups.contains(group);
    }

    private double mappingValue( Mapping m ) {
        for( Object mod : m.modifiers ) {
            if( !pressed.contains(mod) ) {
                return 0;
            }
        }
        if( isShadowed(m) ) {
            return 0;
        }
        if( m.primary instanceof Axis ) {
            Double v = axisValues.get(m.primary);
            return v == null ? 0 : v * m.bias.asNumber();
        }
        return pressed.contains(m.primary) ? m.bias.asNumber() : 0;
    }

    /** True when a mapping of an active group on the same primary with more modifiers is held. */
    private boolean isShadowed( Mapping m ) {
        for( Function f : functions.values() ) {
            for( Mapping o : f.mappings ) {
                if( o.primary.equals(m.primary) && o.modifiers.size() > m.modifiers.size()
                        && o.modifiers.containsAll(m.modifiers) && pressed.containsAll(o.modifiers)
                        && isGroupActive(f.id.getGroup()) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private double functionValue( Function f ) {
        double v = 0;
        for( Mapping m : f.mappings ) {
            v += mappingValue(m);
        }
        return v;
    }

    /**
     *  Re-evaluates every function and tells listeners of changes: a held modifier can also
     *  turn off a less specific mapping of another input.
     */
    private void inputChanged() {
        for( Function f : new ArrayList<>(functions.values()) ) {
            refreshState(f);
        }
    }

    private void refreshState( Function f ) {
        if( !isGroupActive(f.id.getGroup()) ) {
            return;
        }
        double v = functionValue(f);
        InputState s = v > DEAD_ZONE ? InputState.Positive : v < -DEAD_ZONE ? InputState.Negative : InputState.Off;
        if( s == f.state ) {
            return;
        }
        f.state = s;
        for( StateFunctionListener l : new ArrayList<>(f.stateListeners) ) {
            l.valueChanged(f.id, s, lastTpf);
        }
    }

    /** Sends the analog values of the active functions; called once per frame. */
    public void update( float tpf ) {
        lastTpf = tpf;
        for( Function f : new ArrayList<>(functions.values()) ) {
            if( !isGroupActive(f.id.getGroup()) ) {
                continue;
            }
            boolean hasAxis = false;
            for( Mapping m : f.mappings ) {
                hasAxis |= m.primary instanceof Axis;
            }
            if( hasAxis ) {
                refreshState(f);
            }
            if( f.analogListeners.isEmpty() ) {
                continue;
            }
            double v = functionValue(f);
            if( Math.abs(v) > (hasAxis ? DEAD_ZONE * 0.5 : 0) ) {
                for( AnalogFunctionListener l : new ArrayList<>(f.analogListeners) ) {
                    l.valueActive(f.id, v, tpf);
                }
            }
        }
        // Mouse axes report the movement of one frame
        for( Axis a : mouseAxes ) {
            axisValues.remove(a);
        }
    }

    /** An app state that calls update() each frame. */
    public AppState getUpdateState() {
        return new BaseAppState() {
            @Override
            protected void initialize( Application app ) {
            }

            @Override
            protected void cleanup( Application app ) {
            }

            @Override
            protected void onEnable() {
            }

            @Override
            protected void onDisable() {
            }

            @Override
            public void update( float tpf ) {
                InputMapper.this.update(tpf);
            }
        };
    }

    private void setPressed( Object input, boolean down ) {
        boolean changed = down ? pressed.add(input) : pressed.remove(input);
        if( changed ) {
            inputChanged();
        }
    }

    @Override
    public void onKeyEvent( KeyInputEvent evt ) {
        if( evt.isRepeating() ) {
            return;
        }
        setPressed(evt.getKeyCode(), evt.isPressed());
    }

    @Override
    public void onMouseButtonEvent( MouseButtonEvent evt ) {
        setPressed(new Button("mouse_" + evt.getButtonIndex(), null), evt.isPressed());
    }

    @Override
    public void onJoyButtonEvent( JoyButtonEvent evt ) {
        setPressed(new Button("joystick_" + evt.getButton().getLogicalId(), null), evt.isPressed());
    }

    @Override
    public void onJoyAxisEvent( JoyAxisEvent evt ) {
        Axis axis = new Axis(evt.getAxis().getLogicalId(), null);
        double v = evt.getValue();
        axisValues.put(axis, Math.abs(v) < DEAD_ZONE ? 0.0 : v);
    }

    @Override
    public void onMouseMotionEvent( MouseMotionEvent evt ) {
        add(Axis.MOUSE_X, evt.getDX() * MOUSE_SCALE);
        add(Axis.MOUSE_Y, evt.getDY() * MOUSE_SCALE);
        if( evt.getDeltaWheel() != 0 ) {
            add(Axis.MOUSE_WHEEL, Math.signum(evt.getDeltaWheel()));
        }
    }

    private void add( Axis axis, double v ) {
        if( v != 0 ) {
            axisValues.merge(axis, v, Double::sum);
        }
    }

    @Override
    public void beginInput() {
    }

    @Override
    public void endInput() {
    }

    @Override
    public void onTouchEvent( TouchEvent evt ) {
    }

    /** Calls a named method on a target when its function changes. */
    private static final class Delegate implements StateFunctionListener {
        final Object target;
        final String methodName;
        final boolean passState;
        final Method method;

        Delegate( Object target, String methodName, boolean passState ) {
            this.target = target;
            this.methodName = methodName;
            this.passState = passState;
            this.method = find(target.getClass(), methodName, passState);
        }

        private static Method find( Class<?> type, String name, boolean passState ) {
            for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
                for( Method m : c.getDeclaredMethods() ) {
                    if( m.getName().equals(name) && m.getParameterCount() == (passState ? 1 : 0) ) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
            throw new IllegalArgumentException("No method " + name + " on " + type);
        }

        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            try {
                if( passState ) {
                    method.invoke(target, value);
                } else if( value == InputState.Positive ) {
                    method.invoke(target);
                }
            } catch( Exception e ) {
                throw new RuntimeException("Error calling " + methodName + " on " + target, e);
            }
        }
    }
}
