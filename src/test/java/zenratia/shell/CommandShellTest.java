/*
 * Drives CommandShell with help and echo registered and each output line collected into a list. It
 * checks how a line splits into a command and its arguments, variable substitution, help text,
 * passthrough to the server shell, and a who listing built from chat join and leave events.
 * Service dependencies are anonymous subclasses that record the calls made on them.
 */
package zenratia.shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;

import zenratia.net.client.GameSessionClientService;

import static org.junit.jupiter.api.Assertions.*;

public class CommandShellTest {

    /**
     * Collects each output line; each test instance gets its own list.
     */
    private final List<String> out = new ArrayList<>();

    private CommandShell shell() {
        CommandShell shell = new CommandShell();
        shell.setOutput(out::add);
        shell.addCommand("help", new Help());
        shell.addCommand("echo", new Echo());
        return shell;
    }

    @Test
    public void firstWordPicksTheCommandAndTheRestIsArgs() throws Exception {
        CommandShell shell = shell();
        List<String> seen = new ArrayList<>();
        shell.addCommand("say", new AbstractShellCommand("- test") {
            public Object execute( CommandShell s, String args ) {
                seen.add(args);
                return null;
            }
        });
        // The command name matches regardless of case. The extra spaces after the name and the
        // trailing space are dropped, so the arguments come through as "hello there".
        shell.execute("SAY  hello there ");
        assertEquals(List.of("hello there"), seen);
        // The command returns null, and nothing is printed for it.
        assertTrue(out.isEmpty());
    }

    @Test
    public void unknownCommandThrows() {
        assertThrows(IllegalArgumentException.class, () -> shell().execute("nope"));
    }

    @Test
    public void echoPrintsArgsWithVariables() throws Exception {
        CommandShell shell = shell();
        shell.put("who", "Bob");
        shell.execute("echo hi $who $none");
        // $who is replaced by its value; $none has no value and is left as written.
        assertEquals(List.of("hi Bob $none"), out);
    }

    @Test
    public void helpListsCommandsOrShowsOne() throws Exception {
        CommandShell shell = shell();
        shell.execute("help");
        // One line per registered command, help and echo, with echo's line first.
        assertEquals(2, out.size());
        assertTrue(out.get(0).startsWith("/echo "));
        out.clear();
        shell.execute("help help");
        // With an argument, help prints only that command's name followed by its short help.
        assertEquals(List.of("help " + new Help().getShortHelp()), out);
    }

    @Test
    public void passthroughSendsTheLineToTheServerShell() throws Exception {
        List<String> sent = new ArrayList<>();
        CommandShell shell = shell();
        shell.addCommand("ping", new PassthroughCommand(new GameSessionClientService() {
            public void executeShell( String command ) {
                sent.add(command);
            }
        }, "ping", new String[] { "- stats" }));
        shell.execute("ping");
        shell.execute("ping fast");
        // The whole line, command name included, is forwarded; with no arguments only the name is
        // sent.
        assertEquals(List.of("ping", "ping fast"), sent);
    }

    @Test
    public void whoListsPlayersThatJoinedAndDidNotLeave() throws Exception {
        List<ChatSessionListener> listeners = new ArrayList<>();
        CommandShell shell = shell();
        shell.addCommand("who", new ChatWho(new ChatClientService() {
            public void sendMessage( String message ) {
            }
            public void addChatSessionListener( ChatSessionListener l ) {
                listeners.add(l);
            }
            public void removeChatSessionListener( ChatSessionListener l ) {
                listeners.remove(l);
            }
        }));
        // ChatWho registers exactly one listener when constructed, and the test drives that
        // listener directly.
        listeners.get(0).playerJoined(1, "Ann");
        listeners.get(0).playerJoined(2, "Bob");
        listeners.get(0).playerLeft(1, "Ann");
        shell.execute("who");
        // Ann left, so only Bob is counted and listed, with a two-space indent.
        assertEquals(List.of("Players: 1", "  Bob"), out);
    }
}
