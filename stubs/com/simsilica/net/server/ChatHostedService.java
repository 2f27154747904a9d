// Stand-in for the maker's networking extras: the host side of the chat service.
package com.simsilica.net.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.HostedConnection;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.net.ChatSession;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.ListenerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Relays chat between the players that joined it: each message and each join
 *  or leave goes to every joined player.
 */
public class ChatHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(ChatHostedService.class);

    private final Map<HostedConnection, String> players = new ConcurrentHashMap<>();

    public ChatHostedService() {
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        s.getServer().addMessageListener(new MessageListener<HostedConnection>() {
            @Override
            public void messageReceived( HostedConnection source, Message m ) {
                ListenerMessage msg = (ListenerMessage)m;
                if( msg.isFor(ChatSession.class) ) {
                    msg.invoke((ChatSession)text -> sendMessage(source, text));
                }
            }
        }, ListenerMessage.class);
    }

    /**
     *  Joins the connection to the chat under the name.
     */
    public synchronized void startHostingOnConnection( HostedConnection conn, String playerName ) {
        ChatSessionListener newcomer = ListenerMessage.proxy(ChatSessionListener.class, conn);
        for( Map.Entry<HostedConnection, String> e : players.entrySet() ) {
            newcomer.playerJoined(e.getKey().getId(), e.getValue());
        }
        players.put(conn, playerName);
        forEach(l -> l.playerJoined(conn.getId(), playerName));
    }

    public synchronized void stopHostingOnConnection( HostedConnection conn ) {
        String name = players.remove(conn);
        if( name != null ) {
            forEach(l -> l.playerLeft(conn.getId(), name));
        }
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        stopHostingOnConnection(conn);
    }

    /**
     *  Sends a line to everyone, e.g. an NPC's with clientId -1 and name "NPC:<id>".
     */
    public void postMessage( int clientId, String playerName, String message ) {
        forEach(l -> l.newMessage(clientId, playerName, message));
    }

    protected void sendMessage( HostedConnection from, String message ) {
        String name = players.get(from);
        if( name == null ) {
            log.warn("Chat from a connection that has not joined:" + from);
            return;
        }
        postMessage(from.getId(), name, message);
    }

    private void forEach( java.util.function.Consumer<ChatSessionListener> call ) {
        for( HostedConnection conn : players.keySet() ) {
            call.accept(ListenerMessage.proxy(ChatSessionListener.class, conn));
        }
    }
}
