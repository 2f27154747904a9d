package zenratia.text.md;

/**
 *  A header line: "# text" is level 1, "## text" level 2 and so on.
 */
public class HeaderElement extends MdElement {

    private int level;

    public HeaderElement( int level, String text ) {
        super(text);
        // Always 1 to 6, from MarkdownBuffer's count of leading '#' characters.
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "HeaderElement[" + level + ", " + getText() + "]";
    }
}
