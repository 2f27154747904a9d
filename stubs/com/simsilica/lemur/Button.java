// Stand-in for the GUI toolkit's Button: a Label that runs commands when clicked.
package com.simsilica.lemur;

import java.util.*;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;

import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;

/**
 *  A label that reacts to the mouse: a left press and release over it is a
 *  Click; Down/Up/HighlightOn/HighlightOff commands follow the cursor.
 *  While highlighted its text shows the highlight colour, if one is set.
 */
public class Button extends Label {

    public static final String ELEMENT_ID = "button";

    public enum ButtonAction { Down, Up, Click, HighlightOn, HighlightOff }

    private final Map<ButtonAction, List<Command<? super Button>>> commands = new EnumMap<>(ButtonAction.class);
    private boolean enabled = true;
    private boolean pressed;
    private boolean highlighted;
    private ColorRGBA highlightColor;
    private ColorRGBA disabledColor = new ColorRGBA(0.6f, 0.6f, 0.6f, 0.8f);
    private ColorRGBA normalColor;

    public Button( String s ) {
        this(s, true, new ElementId(ELEMENT_ID), null);
    }

    public Button( String s, String style ) {
        this(s, true, new ElementId(ELEMENT_ID), style);
    }

    public Button( String s, ElementId elementId ) {
        this(s, true, elementId, null);
    }

    public Button( String s, ElementId elementId, String style ) {
        this(s, true, elementId, style);
    }

    protected Button( String s, boolean applyStyles, ElementId elementId, String style ) {
        super(s, false, elementId, style);
        CursorEventControl.addListenersToSpatial(this, new ButtonMouseHandler());
        if( applyStyles ) {
            applyStyles();
        }
    }

    @SuppressWarnings("unchecked")
    public void addClickCommands( Command<? super Button>... cmds ) {
        addCommands(ButtonAction.Click, cmds);
    }

    @SuppressWarnings("unchecked")
    public void addCommands( ButtonAction action, Command<? super Button>... cmds ) {
        commands.computeIfAbsent(action, k -> new ArrayList<>()).addAll(Arrays.asList(cmds));
    }

    protected void runCommands( ButtonAction action ) {
        List<Command<? super Button>> list = commands.get(action);
        if( list == null ) {
            return;
        }
        for( Command<? super Button> c : new ArrayList<>(list) ) {
            c.execute(this);
        }
    }

    /** Runs the click commands as if the button had been clicked (nothing if disabled). */
    public void click() {
        if( enabled ) {
            runCommands(ButtonAction.Click);
        }
    }

    public void setEnabled( boolean enabled ) {
        if( this.enabled == enabled ) {
            return;
        }
        this.enabled = enabled;
        if( !enabled ) {
            normalColor = getColor();
            super.setColor(disabledColor);
            pressed = false;
        } else if( normalColor != null ) {
            super.setColor(normalColor);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setColor( ColorRGBA color ) {
        normalColor = color;
        if( enabled && !(highlighted && highlightColor != null) ) {
            super.setColor(color);
        }
    }

    @Override
    public ColorRGBA getColor() {
        return normalColor != null ? normalColor : super.getColor();
    }

    public void setHighlightColor( ColorRGBA color ) {
        this.highlightColor = color;
    }

    protected void setHighlighted( boolean on ) {
        if( highlighted == on ) {
            return;
        }
        highlighted = on;
        if( enabled && highlightColor != null ) {
            super.setColor(on ? highlightColor : getColor());
        }
        runCommands(on ? ButtonAction.HighlightOn : ButtonAction.HighlightOff);
    }

    private class ButtonMouseHandler extends DefaultCursorListener {
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() != 0 ) {
                return;
            }
            event.setConsumed();
            if( !enabled ) {
                return;
            }
            if( event.isPressed() ) {
                pressed = true;
                runCommands(ButtonAction.Down);
            } else if( pressed ) {
                pressed = false;
                runCommands(ButtonAction.Up);
                if( isInside(event.getTarget()) ) {
                    Button.this.click();
                }
            }
        }

        private boolean isInside( Spatial s ) {
            for( ; s != null; s = s.getParent() ) {
                if( s == Button.this ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
            setHighlighted(true);
        }

        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
            setHighlighted(false);
        }
    }
}
