package zenratia.shell;

/**
 *  A command of a CommandShell, with help text: the first line is the short
 *  help listed by "help", all lines show for "help &lt;command&gt;".
 */
public abstract class AbstractShellCommand {

    private final String[] help;

    protected AbstractShellCommand( String... help ) {
        // The array is kept as passed, and getHelp returns that same array. With no lines, the
        // short help is empty.
        this.help = help;
    }

    public String getShortHelp() {
        return help.length == 0 ? "" : help[0];
    }

    public String[] getHelp() {
        return help;
    }

    /**
     *  Runs the command with the text after its name; a non-null result is
     *  printed to the shell's output.
     */
    public abstract Object execute( CommandShell shell, String args ) throws Exception;
}
