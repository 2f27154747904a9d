package zenratia.shell;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A small command shell: the first word of a line names a command, the
 *  rest is its arguments.  Also holds named variables commands can read.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    /**
     * Keys are lowercased on add and on lookup, so command names are case-insensitive. The map is
     * guarded by this shell's lock.
     */
    private final Map<String, AbstractShellCommand> commands = new TreeMap<>();
    /**
     * A concurrent map, read and written without the shell's lock. A null name or value throws
     * NullPointerException.
     */
    private final Map<String, Object> variables = new ConcurrentHashMap<>();
    private Consumer<String> output = line -> log.info(line);

    public CommandShell() {
    }

    public synchronized void addCommand( String name, AbstractShellCommand command ) {
        commands.put(name.toLowerCase(), command);
    }

    /**
     *  Commands by name, in name order.
     */
    public synchronized Map<String, AbstractShellCommand> getCommands() {
        // A copy, so callers can iterate over it while commands are being added.
        return Collections.unmodifiableMap(new TreeMap<>(commands));
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    public void echo( String line ) {
        output.accept(line);
    }

    public void put( String name, Object value ) {
        variables.put(name, value);
    }

    public Object get( String name ) {
        return variables.get(name);
    }

    /**
     *  Runs the command line and returns the command's result, which is also
     *  echoed when not null.  Unknown commands throw IllegalArgumentException.
     */
    public Object execute( String line ) throws Exception {
        String text = line.trim();
        if( text.isEmpty() ) {
            return null;
        }
        // Only the first space splits: "echo  hi there" gives name "echo" and args "hi there". A
        // tab does not split.
        int split = text.indexOf(' ');
        String name = split < 0 ? text : text.substring(0, split);
        String args = split < 0 ? "" : text.substring(split + 1).trim();
        AbstractShellCommand command;
        // The lock covers only the lookup; the command runs without it.
        synchronized( this ) {
            command = commands.get(name.toLowerCase());
        }
        if( command == null ) {
            throw new IllegalArgumentException("Unknown command:" + name);
        }
        Object result = command.execute(this, args);
        if( result != null ) {
            echo(String.valueOf(result));
        }
        return result;
    }
}
