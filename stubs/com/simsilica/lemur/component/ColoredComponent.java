// Stand-in part of the GUI toolkit's components: one whose colour can be faded by an alpha.
package com.simsilica.lemur.component;

/**
 *  A component drawn in a colour that its element can fade.
 */
public interface ColoredComponent {
    void setAlpha( float alpha );
}
