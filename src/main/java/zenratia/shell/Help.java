package zenratia.shell;

import java.util.Map;

/**
 *  Lists the shell's commands with their short help, or with an argument
 *  shows the full help of that command.
 */
public class Help extends AbstractShellCommand {

    public Help() {
        super("[command] - Lists the commands or shows the help of one command.");
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        Map<String, AbstractShellCommand> commands = shell.getCommands();
        if( !args.isEmpty() ) {
            // Lowercased to match the shell's keys. Several words are looked up as one name and
            // are reported as unknown.
            AbstractShellCommand command = commands.get(args.toLowerCase());
            if( command == null ) {
                return "Unknown command:" + args;
            }
            for( String line : command.getHelp() ) {
                // Each help line is prefixed with the command name as typed.
                shell.echo(args + " " + line);
            }
            return null;
        }
        for( Map.Entry<String, AbstractShellCommand> e : commands.entrySet() ) {
            shell.echo("/" + e.getKey() + " " + e.getValue().getShortHelp());
        }
        return null;
    }
}
