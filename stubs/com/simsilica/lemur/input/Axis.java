// Stand-in for the GUI toolkit's input Axis: mouse and joystick axes that can be mapped to functions.
package com.simsilica.lemur.input;

/**
 *  An analog input; the mouse axes report movement, the joystick axes a position.
 */
public class Axis {

    public static final Axis MOUSE_X = new Axis("mouse_x", "Mouse X");
    public static final Axis MOUSE_Y = new Axis("mouse_y", "Mouse Y");
    public static final Axis MOUSE_WHEEL = new Axis("mouse_wheel", "Mouse Wheel");
    public static final Axis JOYSTICK_LEFT_X = new Axis("x", "Left Stick X");
    public static final Axis JOYSTICK_LEFT_Y = new Axis("y", "Left Stick Y");
    public static final Axis JOYSTICK_RIGHT_X = new Axis("rx", "Right Stick X");
    public static final Axis JOYSTICK_RIGHT_Y = new Axis("ry", "Right Stick Y");

    private final String id;
    private final String name;

    public Axis( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Axis && ((Axis)o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Axis[" + id + "]";
    }
}
