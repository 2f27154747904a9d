// Stand-in for the GUI toolkit's property panel: edits bean properties with checkboxes and sliders.
package com.simsilica.lemur.props;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A grid of editors, one row per bean property: a Checkbox for booleans,
 *  a Slider with its value for numbers.  Edits are written to the bean
 *  through its setter, and changes made to the bean elsewhere are shown.
 */
public class PropertyPanel extends Container {

    static Logger log = LoggerFactory.getLogger(PropertyPanel.class);

    public static final String ELEMENT_ID = "properties";

    private final List<Property> properties = new ArrayList<>();

    public PropertyPanel( String style ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last),
              true, new ElementId(ELEMENT_ID).child("container"), style);
    }

    /**
     *  The container holding the rows, for adding more rows.
     */
    public Container getContainer() {
        // This stub returns the panel itself; in the library the rows sit in a separate inner
        // Container.
        return this;
    }

    public void addBooleanProperty( String name, Object bean, String property ) {
        Checkbox check = addChild(new Checkbox(name));
        properties.add(new BooleanProperty(bean, property, check));
    }

    public void addIntProperty( String name, Object bean, String property, int min, int max, int step ) {
        properties.add(new NumberProperty(name, bean, property, min, max, step, "%d") {
            protected Object toValue( double d ) {
                return (int)Math.round(d);
            }
        });
    }

    public void addFloatProperty( String name, Object bean, String property, float min, float max, float step ) {
        properties.add(new NumberProperty(name, bean, property, min, max, step, "%.3f") {
            protected Object toValue( double d ) {
                return (float)d;
            }
        });
    }

    public void addDoubleProperty( String name, Object bean, String property, double min, double max, double step ) {
        properties.add(new NumberProperty(name, bean, property, min, max, step, "%.3f") {
            protected Object toValue( double d ) {
                return d;
            }
        });
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        for( Property p : properties ) {
            p.update();
        }
    }

    /**
     *  Reflective access to one property of a bean: a get- or is- getter and
     *  a one-argument setter, found on the class or its supers, also when
     *  the class itself is not public.
     */
    private static abstract class Property {
        protected final Object bean;
        protected final String name;
        private final Method getter;
        private final Method setter;

        public Property( Object bean, String name ) {
            this.bean = bean;
            this.name = name;
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method get = findMethod(bean.getClass(), "get" + cap, 0);
            if( get == null ) {
                get = findMethod(bean.getClass(), "is" + cap, 0);
            }
            if( get == null ) {
                throw new IllegalArgumentException("No getter for property:" + name + " on:" + bean.getClass());
            }
            this.getter = get;
            this.setter = findSetter(bean.getClass(), "set" + cap, get.getReturnType());
            if( setter == null ) {
                throw new IllegalArgumentException("No setter for property:" + name + " on:" + bean.getClass());
            }
        }

        private static Method findMethod( Class<?> type, String name, int args ) {
            for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
                for( Method m : c.getDeclaredMethods() ) {
                    if( m.getName().equals(name) && m.getParameterCount() == args ) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
            return null;
        }

        private static Method findSetter( Class<?> type, String name, Class<?> valueType ) {
            Method any = null;
            for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
                for( Method m : c.getDeclaredMethods() ) {
                    if( !m.getName().equals(name) || m.getParameterCount() != 1 ) {
                        continue;
                    }
                    m.setAccessible(true);
                    if( m.getParameterTypes()[0] == valueType ) {
                        return m;
                    }
                    if( any == null ) {
                        any = m;
                    }
                }
            }
            return any;
        }

        protected Object getValue() {
            try {
                return getter.invoke(bean);
            } catch( ReflectiveOperationException e ) {
                throw new RuntimeException("Error reading property:" + name, e);
            }
        }

        protected void setValue( Object value ) {
            Class<?> type = setter.getParameterTypes()[0];
            if( value instanceof Number ) {
                Number n = (Number)value;
                if( type == int.class || type == Integer.class ) {
                    value = n.intValue();
                } else if( type == float.class || type == Float.class ) {
                    value = n.floatValue();
                } else if( type == double.class || type == Double.class ) {
                    value = n.doubleValue();
                } else if( type == long.class || type == Long.class ) {
                    value = n.longValue();
                }
            }
            try {
                setter.invoke(bean, value);
            } catch( ReflectiveOperationException e ) {
                throw new RuntimeException("Error writing property:" + name, e);
            }
        }

        public abstract void update();
    }

    private static class BooleanProperty extends Property {
        private final Checkbox check;
        private final VersionedReference<Boolean> ref;

        public BooleanProperty( Object bean, String name, Checkbox check ) {
            super(bean, name);
            this.check = check;
            check.setChecked(Boolean.TRUE.equals(getValue()));
            this.ref = check.getModel().createReference();
        }

        @Override
        public void update() {
            if( ref.update() ) {
                setValue(ref.get());
                return;
            }
            boolean current = Boolean.TRUE.equals(getValue());
            if( current != Boolean.TRUE.equals(ref.get()) ) {
                check.setChecked(current);
                ref.update();
            }
        }
    }

    private abstract class NumberProperty extends Property {
        private final double min;
        private final double step;
        private final String format;
        private final DefaultRangedValueModel model;
        private final VersionedReference<Double> ref;
        private final Label valueLabel;

        public NumberProperty( String label, Object bean, String name, double min, double max,
                               double step, String format ) {
            super(bean, name);
            this.min = min;
            this.step = step;
            this.format = format;
            addChild(new Label(label));
            this.model = new DefaultRangedValueModel(min, max, read());
            addChild(new Slider(model), 1);
            this.valueLabel = addChild(new Label(""), 2);
            this.ref = model.createReference();
            refreshLabel();
        }

        protected abstract Object toValue( double d );

        private double read() {
            Object value = getValue();
            return value instanceof Number ? ((Number)value).doubleValue() : min;
        }

        private double snap( double d ) {
            return step > 0 ? min + Math.round((d - min) / step) * step : d;
        }

        private void refreshLabel() {
            valueLabel.setText(String.format(format, toValue(model.getValue())));
        }

        @Override
        public void update() {
            if( ref.update() ) {
                model.setValue(snap(model.getValue()));
                ref.update();
                setValue(toValue(model.getValue()));
                refreshLabel();
                return;
            }
            double current = read();
            if( toValue(current).equals(toValue(model.getValue())) ) {
                return;
            }
            model.setValue(current);
            ref.update();
            refreshLabel();
        }
    }
}
