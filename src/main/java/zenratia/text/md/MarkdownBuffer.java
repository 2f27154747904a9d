package zenratia.text.md;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *  A markdown document parsed into block elements: headers, bullets,
 *  highlights (quote blocks) and plain paragraphs.  Consecutive lines of a
 *  paragraph, bullet or quote are joined with a space; a blank line ends a
 *  block.  Bold markers ("**", "__") are dropped since a label has one style.
 */
public class MarkdownBuffer implements Iterable<MdElement> {

    private final List<MdElement> elements = new ArrayList<>();

    public MarkdownBuffer() {
    }

    public MarkdownBuffer( String text ) {
        append(text);
    }

    /**
     *  Parses the text and adds its elements after the existing ones.  The
     *  appended text always starts a new block.
     */
    public void append( String text ) {
        if( text == null ) {
            return;
        }
        MdElement current = null;
        // The "\r?\n" split also handles CRLF text. With limit -1 trailing empty lines are kept,
        // but they only end the current block and add nothing.
        for( String raw : text.split("\r?\n", -1) ) {
            // A tab becomes two spaces, so it counts as exactly one bullet nesting level.
            String line = raw.replace("\t", "  ");
            String trimmed = line.trim();
            if( trimmed.isEmpty() ) {
                current = null;
                continue;
            }
            // This is the number of leading spaces, because everything before the first visible
            // character is whitespace. For example, four spaces give bullet level 3.
            int indent = line.indexOf(trimmed.charAt(0));
            int hashes = countLeading(trimmed, '#');
            // "#title" without a space, or seven or more hashes, falls through to a paragraph. A
            // bare "###" is an empty level 3 header.
            if( hashes > 0 && hashes <= 6 && (trimmed.length() == hashes || trimmed.charAt(hashes) == ' ') ) {
                elements.add(new HeaderElement(hashes, clean(trimmed.substring(hashes))));
                // Headers never take continuation lines, so the next plain line starts a new
                // paragraph.
                current = null;
            } else if( trimmed.length() > 1 && "-*+".indexOf(trimmed.charAt(0)) >= 0 && trimmed.charAt(1) == ' ' ) {
                current = new BulletElement(1 + indent / 2, clean(trimmed.substring(2)));
                elements.add(current);
            } else if( trimmed.charAt(0) == '>' ) {
                String quote = clean(trimmed.substring(1));
                if( current instanceof HighlightElement ) {
                    current.appendLine(quote);
                } else {
                    current = new HighlightElement(quote);
                    elements.add(current);
                }
            } else if( current != null ) {
                current.appendLine(clean(trimmed));
            } else {
                current = new MdElement(clean(trimmed));
                elements.add(current);
            }
        }
    }

    @Override
    public Iterator<MdElement> iterator() {
        // The iterator is read-only, so elements cannot be removed through it.
        return Collections.unmodifiableList(elements).iterator();
    }

    private static int countLeading( String s, char c ) {
        int i = 0;
        while( i < s.length() && s.charAt(i) == c ) {
            i++;
        }
        return i;
    }

    private static String clean( String s ) {
        // Markers are removed everywhere, including inside words such as "a__b".
        return s.replace("**", "").replace("__", "").trim();
    }

    @Override
    public String toString() {
        return "MarkdownBuffer" + elements;
    }
}
