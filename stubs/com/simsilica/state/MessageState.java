// Stand-in for the app-state library's message state: colored message lines that show for a while and fade.
package com.simsilica.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

/**
 *  Shows messages in the lower left of the screen, newest at the bottom.  Each stays
 *  for a few seconds and then fades out; only the latest few are kept.  Messages may
 *  be added from any thread.
 */
public class MessageState extends BaseAppState {

    public static final ElementId CONTAINER_ID = new ElementId("messages.container");
    public static final ElementId MESSAGE_ID = new ElementId("messages.label");

    private static final float SHOW_TIME = 8;
    private static final float FADE_TIME = 2;
    private static final int MAX_MESSAGES = 12;

    private final ConcurrentLinkedQueue<Object[]> incoming = new ConcurrentLinkedQueue<>();
    private final List<Message> messages = new ArrayList<>();
    private Container container;

    public MessageState() {
    }

    public void addMessage( String text, ColorRGBA color ) {
        incoming.add(new Object[] { String.valueOf(text), color == null ? ColorRGBA.White : color });
    }

    @Override
    protected void initialize( Application app ) {
        container = new Container(CONTAINER_ID);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(container);
    }

    @Override
    protected void onDisable() {
        container.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        boolean changed = false;
        for( Object[] m; (m = incoming.poll()) != null; ) {
            messages.add(new Message((String)m[0], (ColorRGBA)m[1]));
            changed = true;
        }
        while( messages.size() > MAX_MESSAGES ) {
            messages.remove(0);
            changed = true;
        }
        for( int i = messages.size() - 1; i >= 0; i-- ) {
            Message m = messages.get(i);
            m.age += tpf;
            if( m.age > SHOW_TIME + FADE_TIME ) {
                messages.remove(i);
                changed = true;
            } else if( m.age > SHOW_TIME ) {
                m.label.setAlpha(1 - (m.age - SHOW_TIME) / FADE_TIME);
            }
        }
        if( changed ) {
            container.clearChildren();
            for( Message m : messages ) {
                container.addChild(m.label);
            }
        }
        int h = getApplication().getCamera().getHeight();
        container.setLocalTranslation(10, (int)(h * 0.2f + container.getPreferredSize().y), 0);
    }

    private static class Message {
        final Label label;
        float age;

        Message( String text, ColorRGBA color ) {
            label = new Label(text, MESSAGE_ID);
            label.setColor(color.clone());
            label.setShadowColor(new ColorRGBA(0, 0, 0, 0.75f));
        }
    }
}
