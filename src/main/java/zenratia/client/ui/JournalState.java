/*
 * Implements the journal screen: a two-page popup that is attached to the GUI root while the state
 * is enabled and filled from prompts and options delivered through UserPromptState. Enabling asks
 * the session to run "getActiveQuests" for the avatar. Each prompt for the avatar is offered to
 * the views in order, and the first view whose prefix matches claims it and becomes the current
 * view, so the options that follow land in that view. Picking a quest in the left list runs that
 * option's action, and the reply fills the right page. A description page's Back button reattaches
 * the quest page.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.util.SafeArrayList;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

import java.util.List;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A journal that shows the avatar's active quests on the left page
 *  and the selected quest or description on the right page.  The
 *  contents are driven by prompts and options sent for the avatar.
 */
public class JournalState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(JournalState.class);

    /**
     * Name under which this state registers itself with PlayerMenuState.
     */
    public static final String SUBMENU = "Journal";

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private Container mainContainer;
    private Container left;
    private Container right;

    /**
     * One listener instance is kept so that cleanup removes the same object that initialize added.
     */
    private JournalPromptListener journalListener = new JournalPromptListener();
    /**
     * Views are asked in insertion order. SafeArrayList lets update walk its backing array without
     * allocating an iterator.
     */
    private SafeArrayList<PromptView> promptViews = new SafeArrayList<>(PromptView.class);
    /**
     * The view that claimed the latest prompt for the avatar. It is null after an unmatched
     * prompt, and options are then refused until a matching prompt arrives.
     */
    private PromptView currentPrompt;
    /**
     * Held separately because the quest list and the description Back buttons call clear and
     * attach on it directly.
     */
    private QuestView questView;

    private float maxTextWidth;

    public JournalState() {
        // Start out disabled.
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        // Passing true makes getState fail at once if the connection, session or menu state is not
        // attached, so these states must be attached before this one initializes.
        this.ed = getState(ConnectionState.class, true).getEntityData();

        GameSessionState session = getState(GameSessionState.class, true);        
        this.session = session.getGameSession();
        this.avatarId = this.session.getAvatar();

        PlayerMenuState menuState = getState(PlayerMenuState.class, true);
        menuState.addSubmenu( SUBMENU, this );

        // X-major layout with ForcedEven, so the left and right page containers get equal widths
        // of the 960-wide popup.
        mainContainer = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.ForcedEven, FillMode.None), new ElementId("popup"));
        mainContainer.setBackground(new QuadBackgroundComponent(GuiGlobals.getInstance().loadTexture( "Interface/book-pages.png", false, false )));

        mainContainer.setPreferredSize(new Vector3f(960, 720, 10));

        // Each page stacks its children vertically, with the Even fill stretching them across the
        // page width.
        left = mainContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)));
        left.setInsets(new Insets3f(30, 30, 30, 30));
        right = mainContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)));
        right.setInsets(new Insets3f(30, 30, 30, 30));

        // Wrap width for page text. Each page is 960 / 2 = 480 wide, and 480 minus the 30 + 30
        // side insets leaves 420.
        this.maxTextWidth = 420;

        // The prefixes "Active Quests", "Quest:" and "Description:" do not overlap, so at most one
        // of these views claims any prompt.
        promptViews.add(new QuestListView());        
        promptViews.add(questView = new QuestView());
        promptViews.add(new DescriptionView());

        // Attach the prompt listener to the common shared prompt state
        UserPromptState prompts = getState(UserPromptState.class);
        // The listener hears prompts for every target, and JournalPromptListener filters them down
        // to the avatar.
        prompts.addPromptListener(journalListener);
    }

    @Override
    protected void cleanup( Application app ) {
        // Removal happens only if the prompt state can still be found.
        if( getState(UserPromptState.class) != null ) {
            getState(UserPromptState.class).removePromptListener(journalListener);
        }
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        getState(GuiState.class).center(mainContainer);
        mainContainer.move(0, 0, 10);
        getState(GuiState.class).getGuiRoot().attachChild(mainContainer);

        // Start the entity requesting active quests
        session.runAction(avatarId, "getActiveQuests", 0, 10);
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        // Page contents are left in place, so reopening shows the previous pages until the new
        // getActiveQuests reply replaces them.
        mainContainer.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Polled every frame, but only QuestListView does work here. The other two views react to
        // prompts only.
        for( PromptView view : promptViews.getArray() ) {
            view.update();
        }
    }

    /**
     * showPrompt returns true when the view claims the prompt by its prefix. setOptions then
     * receives the options that follow the claimed prompt.
     */
    private interface PromptView {
 
        void update();

        boolean showPrompt( String prompt );
 
        void setOptions( List<Option<EntityId>> options ); 
    }

    /**
     * The button label is the option's display text. Clicking it runs the option's action for the
     * avatar with its parameters, and the server replies with a fresh prompt and options.
     */
    private class OptionAction extends Action {
        private Option<EntityId> option;
 
        public OptionAction( Option<EntityId> option ) {
            super( option.getDisplay() );
            this.option = option;
        }

        public void execute( Button source ) {
            session.runAction(avatarId, option.getActionId(), option.getParameters());
        }
    } 

    private class QuestListView implements PromptView {

        private Label title;
        /**
         * Backing model for the list box. setOptions replaces its contents, which bumps its
         * version so listRef notices on the next update.
         */
        private VersionedList<Option<EntityId>> options = new VersionedList<Option<EntityId>>();
        private ListBox<Option<EntityId>> list;
        private VersionedReference<List<Option<EntityId>>> listRef;
        private VersionedReference<Integer> selectionRef;

        public QuestListView() {
            this.title = new Label("Active Quests", new ElementId("book.h1.label"));
            this.list = new ListBox<Option<EntityId>>( options );

            DefaultValueRenderer<Option<EntityId>> itemRenderer = new DefaultValueRenderer<Option<EntityId>>();
            itemRenderer.setStringTransform(item -> item.getDisplay());
            list.setCellRenderer(itemRenderer);
            list.setVisibleItems(10);
            this.listRef = list.getModel().createReference();
            this.selectionRef = list.getSelectionModel().createSelectionReference();
        }

        /**
         * A change in either the list contents or the selection re-evaluates the selected item.
         * For example, a new quest list arriving while item 2 is selected re-runs item 2's action
         * and refreshes the right page. With nothing selected, the right page is reset to an empty
         * quest page.
         */
        public void update() {
            // Pull the changes from the list
            boolean selectionInvalid = false;
            if( selectionRef.update() ) {
                selectionInvalid = true;
            }
            if( listRef.update() ) {
                selectionInvalid = true;
            }

            if( selectionInvalid ) {
                Option<EntityId> option = list.getSelectedItem();
                if( option != null ) {
                    session.runAction(avatarId, option.getActionId(), option.getParameters());
                } else {
                    questView.clear();
                    questView.attach();
                }
            } 
        }

        public boolean showPrompt( String prompt ) {
            if( !prompt.startsWith("Active Quests") ) {
                return false;
            }
            // The left page is rebuilt only when the list is not already shown, so repeated
            // "Active Quests" prompts keep the existing children. Text after the prefix is
            // ignored.
            if( list.getParent() == null ) {
                left.clearChildren();
                left.addChild(title);
                left.addChild(list);
            }
            return true;
        }
 
        public void setOptions( List<Option<EntityId>> options ) {
            log.info( "show active quests:" + options );
            this.options.clear();
            this.options.addAll(options);
        }
    }

    /**
     * Right-hand page that shows a quest's text, with one button for each option sent after the
     * quest prompt.
     */
    private class QuestView implements PromptView {
        private Container description = MarkdownUtil.createContainer(new ElementId("book.page"));
        private Container buttons = new Container(); 

        public QuestView() {
        }

        public void clear() {
            this.description.clearChildren();
            this.buttons.clearChildren();
        }

        public void update() {
        }

        /**
         * Replaces the right page's children only when the quest page is not already showing. The
         * Back buttons invoke this method by name through CallMethodAction, so renaming it breaks
         * them.
         */
        public void attach() {
            if( description.getParent() == null ) {
                right.clearChildren();
                right.addChild(description);
                right.addChild(buttons);
            }                    
        }

        public boolean showPrompt( String prompt ) {
            if( !prompt.startsWith("Quest:") ) {
                return false;
            }
            // The prefix is stripped before rendering. For example, "Quest:  Find the key" becomes
            // "Find the key".
            prompt = prompt.substring("Quest:".length()).trim();
            log.info( "Show quest info:" + prompt );

            // The text is filled in before attach, so the page shows up already populated.
            MarkdownUtil.populateContainer(description, maxTextWidth, prompt);

            attach();

            return true;
        }
 
        public void setOptions( List<Option<EntityId>> options ) {
            log.info( "set quest options:" + options );

            // Buttons are rebuilt from scratch, so options from an earlier quest never linger.
            buttons.clearChildren();
            for( Option<EntityId> o : options ) {
                buttons.addChild( new ActionButton(new OptionAction(o)) );
            } 
        }
    }

    /**
     * Right-hand page for "Description:" prompts. It temporarily replaces the quest page, and its
     * Back button restores that page.
     */
    private class DescriptionView implements PromptView {
        private Container description = MarkdownUtil.createContainer(new ElementId("book.page"));
        private Container buttons = new Container(); 
 
        public DescriptionView() {
        }

        public void update() {
        }

        public boolean showPrompt( String prompt ) {
            if( !prompt.startsWith("Description:") ) {
                return false;
            }
            prompt = prompt.substring("Description:".length()).trim();
            log.info( "Show description info:" + prompt );

            // Swaps the right page from the quest view to this description, leaving the quest
            // page's contents intact for Back.
            if( description.getParent() == null ) {
                right.clearChildren();
                right.addChild(description);
                right.addChild(buttons);
            }
            MarkdownUtil.populateContainer(description, maxTextWidth, prompt);

            // Back is added at once so the page can be dismissed even if no options follow.
            buttons.clearChildren();
            buttons.addChild( new ActionButton( new CallMethodAction("Back", questView, "attach") ));

            return true;
        }
 
        public void setOptions( List<Option<EntityId>> options ) {
            log.info( "set description options:" + options );

            // The buttons are rebuilt with option buttons first and Back always last.
            buttons.clearChildren();
            for( Option<EntityId> o : options ) {
                buttons.addChild( new ActionButton(new OptionAction(o)) );
            }           
            buttons.addChild( new ActionButton( new CallMethodAction("Back", questView, "attach") ));
        }
    }

    private class JournalPromptListener implements PromptListener {
       
        public boolean showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info( "showPrompt(" + target + ", " + type + ", " + prompt + ")" );
            // Objects.equals also copes with a null target, which then simply fails to match.
            if( !Objects.equals(target, avatarId) ) {
                // Not for us
                return false;
            }

            // The first view that accepts the prompt becomes the destination for the options that
            // follow.
            for( PromptView view : promptViews ) {
                if( view.showPrompt(prompt) ) {
                    currentPrompt = view;
                    return true;                
                }
            }           

            // Else, remember nothing
            currentPrompt = null;
            log.warn( "Unhandled prompt type:" + prompt );
            return false;
        }
 
        public boolean showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            log.info( "showOptions(" + target + ", " + options + ")" );
            if( !Objects.equals(target, avatarId) ) {
                // Not for us
                return false;
            }
 
            // Options only make sense after a claimed prompt. Without one, they are logged and
            // refused so another listener can take them.
            if( currentPrompt == null ) {
                log.warn( "No prompt view in effect for options:" + options );
                return false;
            }

            currentPrompt.setOptions(options);
            
            return true;
        }
    }

}
