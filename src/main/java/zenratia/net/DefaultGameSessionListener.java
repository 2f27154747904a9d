/*
 * Implements every GameSessionListener callback with an empty body, so a subclass overrides only
 * the notifications it handles and ignores the rest.
 */
package zenratia.net;

import java.util.List;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

/**
 *  A GameSessionListener that ignores everything; subclasses override what
 *  they need.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    @Override
    public void setAvatar( EntityId avatar ) {
    }

    @Override
    public void newConsoleMessage( String message ) {
    }

    @Override
    public void showPrompt( EntityId target, PromptType type, String prompt ) {
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
    }

    /**
     * The three-argument showOptions is a separate callback; overriding only the two-argument form
     * leaves this one silent.
     */
    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
    }
}
