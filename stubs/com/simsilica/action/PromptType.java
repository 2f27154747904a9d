// Stand-in for the action library's prompt type: how a server prompt is to be shown.
package com.simsilica.action;

/**
 *  The ways a prompt sent to a player can be presented.
 */
public enum PromptType {
    List, Radial, Dialog, Message, Flyover
}
