package zenratia.es;

/**
 * A short status text that rises over an object: type 0 normal, 1 alert; start time in
 * sim time, duration in seconds.
 */
public class StatusText extends ValueComponent {

    private String text;
    private int type;
    private long startTime;
    private double duration;

    protected StatusText() { // for serialization
    }

    /**
     * Nothing is validated here; for example, a negative duration or an unknown type is stored as
     * given.
     */
    public StatusText( String text, int type, long startTime, double duration ) {
        this.text = text;
        this.type = type;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getDuration() {
        return duration;
    }
}
