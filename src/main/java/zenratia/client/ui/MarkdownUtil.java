/*
 * Turns markdown text into a vertical stack of Lemur labels inside a container. The String
 * overload wraps the text in a MarkdownBuffer and passes it to the buffer overload, which empties
 * the container and adds one label per element. Each label's style id is a child of the
 * container's own element id, picked by element kind and, for headers and bullets, by level. Every
 * label is capped to the given width. createContainer builds a container with the same vertical
 * layout that createLayout returns.
 */
package zenratia.client.ui;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.text.md.BulletElement;
import zenratia.text.md.HeaderElement;
import zenratia.text.md.HighlightElement;
import zenratia.text.md.MarkdownBuffer;
import zenratia.text.md.MdElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds Lemur containers for markdown text.
 *
 */
public class MarkdownUtil {

    static Logger log = LoggerFactory.getLogger(MarkdownUtil.class);

    /**
     * Children stack along Y, with no fill on either axis, so each label keeps its preferred size
     * instead of stretching.
     */
    public static GuiLayout createLayout() {
        return new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None);
    }

    public static Container createContainer( ElementId elementId ) {
        return new Container(createLayout(), elementId);
    }

    public static void populateContainer( Container container, float maxTextWidth, String text ) {
        populateContainer(container, maxTextWidth, new MarkdownBuffer(text));
    }

    public static void populateContainer( Container container, float maxTextWidth, MarkdownBuffer md ) {

        // Clearing first means that calling this again on the same container replaces its content
        // rather than appending to it.
        container.clearChildren();
        ElementId baseId = container.getElementId();

        // Every element becomes a label styled by its element type.
        for( MdElement el : md ) {
            Label label;

            if( el instanceof HeaderElement ) {
                // Header styles are selected by level
                HeaderElement header = (HeaderElement)el;
                // The level is put into the style id, so for a container whose id is "help", a
                // level 2 header is styled as "help.h2.label".
                label = new Label(el.getText(), baseId.child("h" + header.getLevel() + ".label"));
                label.setMaxWidth(maxTextWidth);
                container.addChild(label);
            } else if( el instanceof BulletElement ) {
                // Bullet styles are selected by level
                BulletElement bullet = (BulletElement)el;
                // A level 1 bullet under a container id of "help" gets "help.b1.label".
                label = new Label(el.getText(), baseId.child("b" + bullet.getLevel() + ".label"));
                label.setMaxWidth(maxTextWidth);
                container.addChild(label);
            } else if( el instanceof HighlightElement ) {
                label = new Label(el.getText(), baseId.child("highlight.label"));
                label.setMaxWidth(maxTextWidth);
                container.addChild(label);
            } else {
                // For everything else, we use the bog-standard text                
                label = new Label(el.getText(), baseId.child("text.label"));
                // Any element kind not matched above falls through to the plain text style.
                label.setMaxWidth(maxTextWidth);
                container.addChild(label);
            }
        }
    }
}
