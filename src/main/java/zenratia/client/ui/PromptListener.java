/*
 * Callback for showing the player either a prompt tied to an action entity or a choice between
 * options; each method returns a boolean.
 */
package zenratia.client.ui;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

public interface PromptListener {

    public boolean showPrompt( EntityId actionEntity, PromptType type, String text );

    public boolean showOptions( EntityId target, List<Option<EntityId>> options,
                                Option<EntityId> defaultOption );

}
