package zenratia.net;

import java.util.List;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

/**
 *  What the server tells a player in game: the avatar, console messages,
 *  prompts and options to choose from.  Called from a networking thread.
 */
public interface GameSessionListener {

    /**
     * Asynchronous calls don't make the server wait for the client to return.
     */
    @Asynchronous
    public void setAvatar( EntityId avatar );

    @Asynchronous
    public void newConsoleMessage( String message );

    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    /**
     * The overload without a close option.
     */
    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options );

    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption );
}
