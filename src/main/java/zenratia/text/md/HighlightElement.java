package zenratia.text.md;

/**
 *  Text set apart from the paragraphs around it, written as a quote block ("> text").
 */
public class HighlightElement extends MdElement {

    /**
     * MarkdownBuffer joins consecutive '>' lines into one highlight.
     */
    public HighlightElement( String text ) {
        super(text);
    }
}
