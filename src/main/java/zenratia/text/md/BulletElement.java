package zenratia.text.md;

/**
 *  A list item ("- ", "* " or "+ ").  Level 1 is unindented; every two
 *  leading spaces (or a tab) nest one level deeper.
 */
public class BulletElement extends MdElement {

    private int level;

    public BulletElement( int level, String text ) {
        super(text);
        // Stored as given; MarkdownBuffer computes it as 1 + indent / 2.
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "BulletElement[" + level + ", " + getText() + "]";
    }
}
