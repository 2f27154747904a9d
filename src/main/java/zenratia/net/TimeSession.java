package zenratia.net;

/**
 *  The server's clock, for clients to keep their time in step with it.
 */
public interface TimeSession {

    /**
     *  The server's time in nanoseconds.
     */
    public long getServerTime();
}
