// Stand-in for the simulation library's game system: a registered part stepped by the GameSystemManager.
package com.simsilica.sim;

/**
 *  A system the GameSystemManager initializes, starts, steps every frame, stops
 *  and terminates.
 */
public interface GameSystem {

    public void initialize( GameSystemManager systems );

    public void start();

    public void update( SimTime time );

    public void stop();

    public void terminate();
}
