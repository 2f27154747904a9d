// Stand-in for the maker's networking extras: what a chat client asks of the host.
package com.simsilica.net;

/**
 *  The client's side of the chat as the host sees it (sent as ListenerMessages).
 */
public interface ChatSession {

    public void sendMessage( String message );
}
