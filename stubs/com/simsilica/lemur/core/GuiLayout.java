// Stand-in for the GUI toolkit's GuiLayout: a component that arranges child elements.
package com.simsilica.lemur.core;

import java.util.Collection;
import com.jme3.scene.Node;

/**
 *  Arranges the child nodes of a Container within the space it is given.
 */
public interface GuiLayout extends GuiComponent {

    <T extends Node> T addChild( T n, Object... constraints );

    void removeChild( Node n );

    Collection<Node> getChildren();

    void clearChildren();
}
