package zenratia.es;

/**
 * Debug text shown over an object.
 */
public class DebugText extends ValueComponent {

    private String text;

    protected DebugText() { // for serialization
    }

    /**
     * Stored as given; a null text compares equal to another null text.
     */
    public DebugText( String text ) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
