/*
 * Sets up the client command console: lines starting with '~' go to the server shell, lines
 * starting with '/' run in a local command shell, and anything else is sent as chat.
 * Initialization registers the local commands, the chat sound and a listener that prints server
 * console messages. Enabling swaps in the command entry and binds the console toggle, and
 * disabling puts back the previous entry. Chat joins, leaves and messages are printed in colors,
 * and NPC messages show only when the NPC's name has an alias in the map.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.sound.SoundState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shell.ChatWho;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.PassthroughCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs a shell in the client code.
 */
public class ShellState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ShellState.class);

    /**
     * Sound key registered in initialize and played for each chat message shown.
     */
    public static final String SOUND_NEW_CHAT = "New Chat";

    private GameSessionClientService session;
    /**
     * Command entry that was active before onEnable, put back by onDisable.
     */
    private CommandEntry originalCommandEntry;
    private ChatClientService chatService;
    private ChatObserver chatObserver = new ChatObserver();
    private ShellOutputObserver outputObserver = new ShellOutputObserver();
    private CommandShell clientShell = new CommandShell();
    private SoundState sounds;
    /**
     * Maps NPC chat names to display names; a name with no entry has its messages dropped.
     * getNpcAliases returns this map itself, so changes made through it take effect here.
     */
    private Map<String, String> npcAliases = new ConcurrentHashMap<>();

    public ShellState() {
    }

    public CommandShell getClientShell() {
        return clientShell;
    }

    public Map<String, String> getNpcAliases() {
        return npcAliases;
    }

    @Override
    protected void initialize( Application app ) {
        // The true flag makes the connection state required; the chat service comes from the same
        // connection.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        chatService = getState(ConnectionState.class).getService(ChatClientService.class);
        session.addGameSessionListener(outputObserver);

        // Local shell output shows in cyan.
        clientShell.setOutput((line) -> {
            getState(MessageState.class).addMessage(line, ColorRGBA.Cyan);
        });
        clientShell.addCommand("help", new Help());
        clientShell.addCommand("echo", new Echo());
        clientShell.addCommand("who", new ChatWho(chatService));
        clientShell.addCommand("ping", new PassthroughCommand(session, "ping", new String[]{"- Shows stats about " +
                "this client connection."}));

        // And some state info
        clientShell.put("connection", getState(ConnectionState.class));

        sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_NEW_CHAT, "Sounds/Effects/sh-blink.ogg");
    }

    @Override
    protected void cleanup( Application app ) {
        // Only the session listener is removed here; the chat listener and key binding are undone
        // in onDisable.
        session.removeGameSessionListener(outputObserver);
    }

    @Override
    protected void onEnable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        // Saved before it is replaced, so onDisable can restore it.
        originalCommandEntry = console.getCommandEntry();
        console.setCommandEntry(new GameCommandEntry());

        chatService.addChatSessionListener(chatObserver);

        // Setup the chat console
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Binds the chat console function to toggle the console; onDisable removes the binding.
        inputMapper.addDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");
    }

    @Override
    protected void onDisable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_CHAT_CONSOLE, console, "toggleConsole");

        chatService.removeChatSessionListener(chatObserver);

        console.setCommandEntry(originalCommandEntry);
    }

    private class GameCommandEntry implements CommandEntry {

        public boolean runCommand( String cmd ) {

            // Shell commands are consumed; empty input and chat
            // messages are not.
            if( cmd.length() == 0 ) {
                return false;
            }

            // Dispatch on the first character; the prefix is stripped before the command runs.
            switch( cmd.charAt(0) ) {
                case '~':
                    // Remote command
                    log.info("remote cmd:" + cmd.substring(1));
                    session.executeShell(cmd.substring(1));
                    return true;
                case '/':
                    // Local command
                    log.info("local cmd:" + cmd.substring(1));
                    // Local command errors are logged and shown in red instead of reaching the
                    // console.
                    try {
                        clientShell.execute(cmd.substring(1));
                    } catch( Exception e ) {
                        log.error("Error running command:" + cmd, e);
                        getState(MessageState.class).addMessage(e.getMessage(), ColorRGBA.Red);
                    }
                    return true;
                default:
                    // The whole line, including any other leading character, goes out as chat.
                    chatService.sendMessage(cmd);
                    break;
            }

            return false;
        }
    }

    private class ShellOutputObserver extends DefaultGameSessionListener {

        @Override
        public void newConsoleMessage( String msg ) {
            getState(MessageState.class).addMessage(msg, ColorRGBA.Green);
        }
    }

    private class ChatObserver implements ChatSessionListener {

        @Override
        public void playerJoined( int clientId, String playerName ) {
            log.info("playerJoined(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has joined.", ColorRGBA.Yellow);
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            log.info("newMessage(" + clientId + ", " + playerName + ", " + message + ")");
            ColorRGBA color = ColorRGBA.White;
            // A client id of -1 is treated as an NPC speaker, whose name is replaced by its alias
            // and shown in cyan.
            if( clientId == -1 ) {
                String display = npcAliases.get(playerName);
                if( display == null ) {
                    // We are not even aware of this npc so filter
                    // the message.
                    log.info("NPC is not in range");
                    return;
                }
                playerName = display;
                color = ColorRGBA.Cyan;
            }
            getState(MessageState.class).addMessage(playerName + ">" + message, color);
            // Queued through the application's enqueue so the sound plays on its update thread.
            getApplication().enqueue(() -> sounds.playEffect(SOUND_NEW_CHAT));
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            log.info("playerLeft(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has left.", ColorRGBA.Yellow);
        }
    }
}
