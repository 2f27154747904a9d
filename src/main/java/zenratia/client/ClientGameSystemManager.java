/*
 * Keeps the game systems' step time on a supplied TimeSource: construction sets it to the source's
 * current reading and every updateTime call advances it to the latest one.
 */
package zenratia.client;

import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Client-specific GameSystemManager that worries about applying
 *  a time source to the step time.
 */
public class ClientGameSystemManager extends GameSystemManager {

    static Logger log = LoggerFactory.getLogger(ClientGameSystemManager.class);

    private TimeSource time;

    public ClientGameSystemManager( TimeSource time ) {
        this.time = time;
        getStepTime().setCurrentTime( time.getTime() );
    }

    @Override
    protected void updateTime() {
        SimTime simTime = getStepTime();
        simTime.update( time.getTime() );
    }
}
