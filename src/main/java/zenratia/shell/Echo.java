/*
 * Expands each $name in the command's arguments with the shell variable of that name and returns
 * the text for the shell to print; a name with no variable stays as written.
 */
package zenratia.shell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Prints its arguments, replacing each $name with the shell variable of that name.
 */
public class Echo extends AbstractShellCommand {

    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)");

    public Echo() {
        super("<text> - Prints the text; $name is replaced by the value of variable name.");
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        Matcher m = VARIABLE.matcher(args);
        StringBuilder sb = new StringBuilder();
        while( m.find() ) {
            Object value = shell.get(m.group(1));
            // quoteReplacement keeps a '$' or '\' inside a value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
