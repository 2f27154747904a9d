// Stand-in for the GUI toolkit's Styles: attribute selectors by element id and style name.
package com.simsilica.lemur.style;

import java.util.*;

/**
 *  Keeps one Attributes per (style, id).  An element with id "a.b.label" gets the
 *  attributes of "label", then "b.label", then "a.b.label" (the more specific win),
 *  first from the style-less selectors and then from its style's.
 */
public class Styles {

    private final Map<String, Map<String, Attributes>> styles = new HashMap<>();
    private String defaultStyle = "default";

    public void setDefaultStyle( String style ) {
        this.defaultStyle = style;
    }

    /** The attributes of one selector, created empty when missing; a null style means every style. */
    public Attributes getSelector( String id, String style ) {
        return styles.computeIfAbsent(style, k -> new HashMap<>())
                     .computeIfAbsent(id, k -> new Attributes());
    }

    public Attributes getSelector( ElementId id, String style ) {
        return getSelector(id.getId(), style);
    }

    /** The merged attributes that apply to an element of the given id and style. */
    public Attributes getAttributes( ElementId id, String style ) {
        if( style == null ) {
            style = defaultStyle;
        }
        Attributes result = new Attributes();
        String full = id.getId();
        List<String> suffixes = new ArrayList<>();
        for( int i = full.length() - 1; i >= 0; i-- ) {
            if( full.charAt(i) == '.' ) {
                suffixes.add(full.substring(i + 1));
            }
        }
        suffixes.add(full);
        for( String s : new String[] { null, style } ) {
            Map<String, Attributes> map = styles.get(s);
            if( map == null ) {
                continue;
            }
            for( String suffix : suffixes ) {
                Attributes a = map.get(suffix);
                if( a != null ) {
                    result.merge(a);
                }
            }
        }
        return result;
    }

    public void applyStyles( Object element, ElementId id, String style ) {
        getAttributes(id, style).applyTo(element);
    }
}
