// Stand-in for the maker's networking extras: the client side of the chat service.
package com.simsilica.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.simsilica.net.ChatSession;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.ListenerMessage;

/**
 *  Sends chat messages to the host and tells listeners about players joining,
 *  leaving and talking.
 */
public class ChatClientService extends AbstractClientService {

    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();
    private ChatSession session;

    public ChatClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        session = ListenerMessage.proxy(ChatSession.class, s.getClient());
        s.getClient().addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                ListenerMessage msg = (ListenerMessage)m;
                if( msg.isFor(ChatSessionListener.class) ) {
                    for( ChatSessionListener l : listeners ) {
                        msg.invoke(l);
                    }
                }
            }
        }, ListenerMessage.class);
    }

    public void sendMessage( String message ) {
        session.sendMessage(message);
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        listeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        listeners.remove(l);
    }
}
