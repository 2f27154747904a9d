// Stand-in for the networking library's time source: a clock giving the current time in nanoseconds.
package com.simsilica.ethereal;

/**
 *  Supplies a time in nanoseconds, e.g. a clock kept in step with a server.
 */
public interface TimeSource {

    public long getTime();
}
