/*
 * Checks how MarkdownBuffer splits text into the MdElement blocks that forEach hands out. Headers
 * and bullets carry levels, consecutive quote lines merge into one HighlightElement, paragraph
 * lines join until a blank line, and each append() starts its own block. The parse helper collects
 * the elements in the order forEach gives them.
 */
package zenratia.text.md;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MarkdownBufferTest {

    private static List<MdElement> parse( String text ) {
        List<MdElement> result = new ArrayList<>();
        new MarkdownBuffer(text).forEach(result::add);
        return result;
    }

    @Test
    public void headerLevelIsTheNumberOfHashes() {
        List<MdElement> els = parse("# Title\n### Small");
        // One hash gives level 1, and neither the hashes nor the following space appear in the
        // text.
        assertEquals(1, ((HeaderElement)els.get(0)).getLevel());
        assertEquals("Title", els.get(0).getText());
        assertEquals(3, ((HeaderElement)els.get(1)).getLevel());
        assertEquals("Small", els.get(1).getText());
    }

    @Test
    public void bulletLevelFollowsIndentation() {
        List<MdElement> els = parse("- one\n  * two\n+ three");
        assertEquals(1, ((BulletElement)els.get(0)).getLevel());
        // Two spaces of indentation before "*" give level 2, while "-", "*" and "+" each act as a
        // bullet marker.
        assertEquals(2, ((BulletElement)els.get(1)).getLevel());
        assertEquals("two", els.get(1).getText());
        assertEquals(1, ((BulletElement)els.get(2)).getLevel());
    }

    @Test
    public void quoteLinesAreOneHighlight() {
        List<MdElement> els = parse("> look\n> here");
        assertEquals(1, els.size());
        assertTrue(els.get(0) instanceof HighlightElement);
        // The two quote lines become one element, with the ">" markers dropped and the lines
        // joined by a space.
        assertEquals("look here", els.get(0).getText());
    }

    @Test
    public void paragraphLinesJoinUntilABlankLine() {
        List<MdElement> els = parse("a **bold**\nline\n\nnext");
        assertEquals(2, els.size());
        // A plain paragraph is exactly the base MdElement class, not one of its subclasses.
        assertEquals(MdElement.class, els.get(0).getClass());
        // The "**" markers are removed and the single newline becomes a space, while the blank
        // line ends the block.
        assertEquals("a bold line", els.get(0).getText());
        assertEquals("next", els.get(1).getText());
    }

    @Test
    public void appendStartsANewBlock() {
        MarkdownBuffer md = new MarkdownBuffer();
        md.append("first");
        // There is no blank line between the two appends, yet they must still come out as two
        // separate elements.
        md.append("second");
        List<MdElement> els = new ArrayList<>();
        md.forEach(els::add);
        assertEquals(2, els.size());
        assertEquals("second", els.get(1).getText());
    }
}
