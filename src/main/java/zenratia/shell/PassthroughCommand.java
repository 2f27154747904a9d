package zenratia.shell;

import zenratia.net.client.GameSessionClientService;

/**
 *  A local command that runs the server shell command of the same name; the
 *  server's answer comes back as console messages.
 */
public class PassthroughCommand extends AbstractShellCommand {

    private final GameSessionClientService session;
    private final String name;

    public PassthroughCommand( GameSessionClientService session, String name, String[] help ) {
        super(help);
        this.session = session;
        this.name = name;
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        // With no args, there is no trailing space. The result is null, so nothing is echoed
        // locally.
        session.executeShell(args.isEmpty() ? name : name + " " + args);
        return null;
    }
}
