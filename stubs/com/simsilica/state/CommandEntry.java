// Stand-in for the app-state library's command entry: receives each command typed into the console.
package com.simsilica.state;

/**
 *  Handles a line typed into the CommandConsoleState.  Returns true if the command
 *  was consumed as a console command, which keeps the console open for the next one;
 *  false closes the console.
 */
public interface CommandEntry {

    public boolean runCommand( String cmd );
}
