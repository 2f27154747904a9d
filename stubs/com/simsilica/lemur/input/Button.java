// Stand-in for the GUI toolkit's input Button: mouse and joystick buttons that can be mapped to functions.
package com.simsilica.lemur.input;

/**
 *  A mouse or joystick button identified by id ("mouse_left", "joystick_8").
 *  Joystick ids match jME's logical button ids.
 */
public class Button {

    public static final Button MOUSE_BUTTON1 = new Button("mouse_0", "Left Mouse");
    public static final Button MOUSE_BUTTON2 = new Button("mouse_1", "Right Mouse");
    public static final Button MOUSE_BUTTON3 = new Button("mouse_2", "Middle Mouse");
    public static final Button JOYSTICK_START = new Button("joystick_7", "Start");
    public static final Button JOYSTICK_SELECT = new Button("joystick_6", "Select");
    public static final Button JOYSTICK_BUTTON2 = new Button("joystick_2", "Button 2");
    public static final Button JOYSTICK_BUTTON8 = new Button("joystick_8", "Button 8");

    private final String id;
    private final String name;

    public Button( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Button && ((Button)o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Button[" + id + "]";
    }
}
