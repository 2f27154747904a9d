// Stand-in for the GUI toolkit's InputState: the state of a mapped input function.
package com.simsilica.lemur.input;

/**
 *  Off, or on in the positive or negative direction.
 */
public enum InputState {
    Positive(1), Off(0), Negative(-1);

    private final int value;

    InputState( int value ) {
        this.value = value;
    }

    public int asNumber() {
        return value;
    }
}
