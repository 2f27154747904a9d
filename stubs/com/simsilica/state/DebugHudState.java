// Stand-in for the app-state library's debug HUD: named debug values shown at the screen's edges.
package com.simsilica.state;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

/**
 *  Shows named values, each a name label and a value label, in a panel on one edge
 *  of the screen: top and bottom panels list them side by side, left and right ones
 *  one under another.  A caller changes a value through the holder it got back.
 */
public class DebugHudState extends BaseAppState {

    public static final ElementId CONTAINER_ID = new ElementId("debug.container");
    public static final ElementId NAME_ID = new ElementId("debug.name.label");
    public static final ElementId VALUE_ID = new ElementId("debug.value.label");

    public enum Location { Top, Bottom, Left, Right }

    private final Map<String, DebugValue> values = new LinkedHashMap<>();
    private final Map<Location, Container> panels = new EnumMap<>(Location.class);
    private final List<Location> dirty = new ArrayList<>();
    private Camera cam;

    public DebugHudState() {
    }

    /**
     *  Adds a value (or returns the holder of the existing one with that name).
     */
    public VersionedHolder<String> createDebugValue( String name, Location location ) {
        DebugValue existing = values.get(name);
        if( existing != null ) {
            return existing.holder;
        }
        DebugValue value = new DebugValue(name, location);
        values.put(name, value);
        dirty.add(location);
        return value.holder;
    }

    public void removeDebugValue( String name ) {
        DebugValue value = values.remove(name);
        if( value != null ) {
            dirty.add(value.location);
        }
    }

    protected void rebuild( Location location ) {
        Container panel = panels.get(location);
        panel.clearChildren();
        int i = 0;
        for( DebugValue v : values.values() ) {
            if( v.location != location ) {
                continue;
            }
            if( location == Location.Top || location == Location.Bottom ) {
                panel.addChild(v.name, 0, i * 2);
                panel.addChild(v.value, 0, i * 2 + 1);
            } else {
                panel.addChild(v.name, i, 0);
                panel.addChild(v.value, i, 1);
            }
            i++;
        }
    }

    protected void layout() {
        float w = cam.getWidth();
        float h = cam.getHeight();
        for( Map.Entry<Location, Container> e : panels.entrySet() ) {
            Vector3f size = e.getValue().getPreferredSize();
            float x, y;
            switch( e.getKey() ) {
                case Top: x = (w - size.x) * 0.5f; y = h; break;
                case Bottom: x = (w - size.x) * 0.5f; y = size.y; break;
                case Left: x = 0; y = (h + size.y) * 0.5f; break;
                default: x = w - size.x; y = (h + size.y) * 0.5f; break;
            }
            e.getValue().setLocalTranslation((int)x, (int)y, 0);
        }
    }

    @Override
    protected void initialize( Application app ) {
        this.cam = app.getCamera();
        for( Location location : Location.values() ) {
            panels.put(location, new Container(new SpringGridLayout(Axis.Y, Axis.X), CONTAINER_ID));
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        for( Container panel : panels.values() ) {
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(panel);
        }
    }

    @Override
    protected void onDisable() {
        for( Container panel : panels.values() ) {
            panel.removeFromParent();
        }
    }

    @Override
    public void update( float tpf ) {
        for( DebugValue v : values.values() ) {
            v.update();
        }
        for( Location location : dirty ) {
            rebuild(location);
        }
        dirty.clear();
        layout();
    }

    private static class DebugValue {
        final Location location;
        final String text;
        final VersionedHolder<String> holder = new VersionedHolder<>("");
        final VersionedReference<String> ref = holder.createReference();
        Label name;
        Label value;

        DebugValue( String text, Location location ) {
            this.text = text;
            this.location = location;
        }

        void createLabels() {
            if( name == null ) {
                name = new Label(text + ":", NAME_ID);
                value = new Label(String.valueOf(holder.getObject()), VALUE_ID);
            }
        }

        void update() {
            createLabels();
            if( ref.update() ) {
                value.setText(String.valueOf(holder.getObject()));
            }
        }
    }
}
