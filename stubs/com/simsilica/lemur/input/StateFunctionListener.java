// Stand-in for the GUI toolkit's StateFunctionListener: told when a function turns on or off.
package com.simsilica.lemur.input;

/**
 *  Called when a function's state changes (Positive/Negative on press, Off on release).
 */
public interface StateFunctionListener {
    void valueChanged( FunctionId func, InputState value, double tpf );
}
