package zenratia.text.md;

/**
 *  One block of a markdown document.  Plain instances are ordinary
 *  paragraphs; subclasses mark headers, bullets and highlighted text.
 */
public class MdElement {

    private String text;

    public MdElement( String text ) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     *  Adds a continuation line to this block, joined by a space.
     */
    protected void appendLine( String line ) {
        // An empty block, such as a bare ">" quote, takes the line as is, with no leading space.
        text = text.isEmpty() ? line : text + " " + line;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + text + "]";
    }
}
