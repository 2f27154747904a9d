// Stand-in for the GUI toolkit's AnalogFunctionListener: told every frame a function is active, with its value.
package com.simsilica.lemur.input;

/**
 *  Called each frame while a function is non-zero, with the signed value.
 */
public interface AnalogFunctionListener {
    void valueActive( FunctionId func, double value, double tpf );
}
