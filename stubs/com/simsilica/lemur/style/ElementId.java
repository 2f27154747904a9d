// Stand-in for the GUI toolkit's ElementId: the dotted style id of an element.
package com.simsilica.lemur.style;

/**
 *  A dotted id like "window.title" that selects style attributes; child() appends a part.
 */
public class ElementId {

    private final String id;

    public ElementId( String id ) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ElementId child( String id ) {
        return new ElementId(this.id + "." + id);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof ElementId && ((ElementId)o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ElementId[" + id + "]";
    }
}
