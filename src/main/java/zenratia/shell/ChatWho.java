package zenratia.shell;

import java.util.Map;
import java.util.TreeMap;

import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;

/**
 *  Lists the players in the chat.  Players are tracked from the chat's join
 *  and leave notices from the time the command is created.
 */
public class ChatWho extends AbstractShellCommand {

    /**
     * Ordered by client id. It is guarded by locking on the map because chat callbacks and execute
     * may run on different threads.
     */
    private final Map<Integer, String> players = new TreeMap<>();

    public ChatWho( ChatClientService chat ) {
        super("- Lists the players in the chat.");
        chat.addChatSessionListener(new ChatSessionListener() {
            public void playerJoined( int clientId, String playerName ) {
                synchronized( players ) {
                    players.put(clientId, playerName);
                }
            }

            public void newMessage( int clientId, String playerName, String message ) {
                // Players seen talking are present, -1 is an NPC
                if( clientId >= 0 ) {
                    // This also picks up players who joined before this command existed, and
                    // refreshes the name stored for the id.
                    playerJoined(clientId, playerName);
                }
            }

            public void playerLeft( int clientId, String playerName ) {
                synchronized( players ) {
                    players.remove(clientId);
                }
            }
        });
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        synchronized( players ) {
            // Printed under the lock so the count matches the names listed.
            shell.echo("Players: " + players.size());
            for( String name : players.values() ) {
                shell.echo("  " + name);
            }
        }
        return null;
    }
}
