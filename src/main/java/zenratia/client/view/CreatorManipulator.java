/*
 * Acts like the HandManipulator it extends, except that an alternate press on a block asks the
 * game session to run the "place" action on the current target with that block hit.
 */
package zenratia.client.view;

import java.util.function.Consumer;

import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreatorManipulator extends HandManipulator {

    static Logger log = LoggerFactory.getLogger(CreatorManipulator.class);

    public CreatorManipulator( GameSession session, 
                               AvatarState avatar, 
                               ModelViewState models,
                               Consumer<String> defaultAction ) {
        super(session, avatar, models, defaultAction);
    }
 
    @Override
    protected void altPressBlock( BlockHit hit ) {
        getSession().runAction(getTarget(), "place", hit);
    } 
}
