// Stand-in for the maker's log adapter: routes java.util.logging (used by the engine) to slf4j.
package com.simsilica.util;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 *  Hands everything logged through java.util.logging on to slf4j, so the engine's
 *  log output goes to the same place as the game's.
 */
public class LogAdapter {

    public static synchronized void initialize() {
        if( SLF4JBridgeHandler.isInstalled() ) {
            return;
        }
        // Drop the console handler so records are not printed twice
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
