// Stand-in for the maker's networking extras: callbacks of the chat service.
package com.simsilica.net;

/**
 *  Told when players join or leave the chat and when a message arrives.
 *  NPC lines come with clientId -1.  Called from a networking thread.
 */
public interface ChatSessionListener {

    public void playerJoined( int clientId, String playerName );

    public void newMessage( int clientId, String playerName, String message );

    public void playerLeft( int clientId, String playerName );
}
