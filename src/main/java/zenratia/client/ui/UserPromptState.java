/*
 * Shows prompts and option lists sent by the server as popup windows, one per target entity, and
 * sends the player's choices back through the game session. SessionObserver receives session
 * callbacks and queues updatePrompt or updateOptions onto the application thread. Registered
 * PromptListeners get the first chance to handle each update, message-type prompts go to
 * MessageState, and the rest create or reuse a Prompt in activePrompts. Each Prompt builds a Lemur
 * context menu or dialog, and its OptionAction buttons call runAction on the session. closePrompt
 * removes a prompt and tells GameSessionState once none remain, while enabling attaches all stored
 * windows and disabling closes and discards them.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.util.SafeArrayList;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.MessageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.PerspectiveGuiState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Allows prompts and options from the server to be
 *  shown on the screen.
 */
public class UserPromptState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(UserPromptState.class);

    private PerspectiveGuiState gui;
    private GameSessionState sessionState;
    private GameSession session;
    /**
     * Registered with GameSessionState in initialize and removed in cleanup.
     */
    private SessionObserver sessionObserver = new SessionObserver();

    /**
     * Gives the screen location of a target for List and Radial windows; while it is null those
     * windows are centered on the GUI instead.
     */
    private Function<EntityId, Vector3f> locationFunction;

    /**
     * Keyed by target, so a later update for the same target changes the existing prompt rather
     * than opening a second one.
     */
    private Map<EntityId, Prompt> activePrompts = new HashMap<>();

    /**
     * Checked in order before any built-in display; the first listener that returns true consumes
     * the update.
     */
    private SafeArrayList<PromptListener> listeners = new SafeArrayList(PromptListener.class);

    /**
     * Width limit handed to MarkdownUtil when laying out dialog text.
     */
    private float maxDialogTextWidth = 600;
    
    /**
     * Starting disabled means prompts that arrive first are only stored; onEnable attaches them.
     */
    public UserPromptState() {
        setEnabled(false);
    }

    public void addPromptListener( PromptListener l ) {
        listeners.add(l);
    }
    
    public void removePromptListener( PromptListener l ) {
        listeners.remove(l);
    }

    public void setLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        this.locationFunction = locationFunction;
    }
    
    /**
     * Clears only when the given function is the current one, so removing a function that was
     * already replaced leaves the newer one in place.
     */
    public void clearLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        if( this.locationFunction == locationFunction ) {
            this.locationFunction = null;
        }
    }

    public Function<EntityId, Vector3f> getLocationFunction() {
        return locationFunction;
    }

    public void clear() {
        List<Prompt> prompts = new ArrayList<>(activePrompts.values());
        activePrompts.clear();        
        for( Prompt prompt : prompts ) {
            // The close action of each prompt runs here. The map is cleared first, so the
            // closePrompt a close action reaches finds its prompt already closed and the
            // session's closePrompt is not called.
            prompt.detach(true);
        }
    }

    @Override
    protected void initialize(Application app) {
        // The true argument makes a missing state fail here instead of returning null later.
        gui = getState(PerspectiveGuiState.class, true);
        sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        // Read once; every OptionAction sends its action through this reference.
        this.session = sessionState.getGameSession();
    }

    @Override
    protected void cleanup(Application app) {
        sessionState.removeGameSessionListener(sessionObserver);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // Paired with releaseCursorEnabled in onDisable, keyed by this state.
        GuiGlobals.getInstance().requestCursorEnabled(this);
        
        // Shows prompts that were created while disabled; attach skips windows that already have a
        // parent.
        for( Prompt prompt : activePrompts.values() ) {
            prompt.attach();
        }        
    }

    @Override
    protected void onDisable() {
        log.info("------onDisable()");
        GuiGlobals.getInstance().releaseCursorEnabled(this);        

        // Disabling runs every prompt's close action and throws away all prompt state; a later
        // enable starts with no prompts. The map is cleared first, as in clear().
        List<Prompt> prompts = new ArrayList<>(activePrompts.values());
        activePrompts.clear(); 
        for( Prompt prompt : prompts ) {
            prompt.detach(true);
        }         
        
        log.info("------end onDisable()");
    }

    /**
     * Returns null for an unknown target unless create is true, in which case a new Prompt is
     * stored under that target.
     */
    protected Prompt getPrompt( EntityId target, boolean create ) {
        Prompt result = activePrompts.get(target);
        if( result == null && create ) {
            result = new Prompt(target);
            activePrompts.put(target, result);    
        }  
        return result;      
    }
    
    /**
     * Removes the prompt, hides its window and, when runClose is true, runs its close action,
     * which sends the close option to the server.
     */
    protected void closePrompt( Prompt prompt, boolean runClose ) {
        
        log.info("closePrompt(" + prompt + ", " + runClose + ")");
        
        // Removing by value makes a second call harmless: the close action run by detach reaches
        // closePrompt again through OptionAction, finds the prompt gone and returns before
        // detaching twice.
        if( !activePrompts.values().remove(prompt) ) {
            log.info("prompt has already been closed");
            return;
        }
        prompt.detach(runClose);
        if( activePrompts.isEmpty() ) {
            // Let the session know that no prompts remain open.
            log.info("no more active prompts");
            sessionState.closePrompt();
        }      
        
        log.info("----------end closePrompt()");
    }

    /**
     * Applies new prompt text on the application thread; a Message type is only posted as a pink
     * message and creates no Prompt.
     */
    protected void updatePrompt( EntityId target, PromptType type, String promptText ) {
        
        for( PromptListener l : listeners.getArray() ) {
            if( l.showPrompt(target, type, promptText) ) {
                return;
            }
        }
        
        if( type == PromptType.Message ) {
            // Just add a message
            getState(MessageState.class).addMessage(promptText, ColorRGBA.Pink);
            return;
        }
        
        // Updating a prompt also clears its options, so options for it have to follow the prompt.
        Prompt prompt = getPrompt(target, true);
        prompt.updatePrompt(type, promptText);
        // While disabled, the session state is told a prompt is open and the window waits for
        // onEnable to attach it.
        if( !isEnabled() ) {
            sessionState.openPrompt();
        } else {
            prompt.attach();
        }
    }

    /**
     * Same routing as updatePrompt, except that there is no message case and listeners also
     * receive the close option.
     */
    protected void updateOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {

        for( PromptListener l : listeners.getArray() ) {
            if( l.showOptions(target, options, closeOption) ) {
                return;
            }
        }

        Prompt prompt = getPrompt(target, true);
        prompt.updateOptions(options, closeOption);
        if( !isEnabled() ) {
            sessionState.openPrompt();            
        } else {
            prompt.attach();
        }
    }

    /**
     * Window and widgets for one target; type starts as List, and scale multiplies the window size
     * and is divided back out when a dialog's preferred size is set.
     */
    private class Prompt {
        EntityId target;
        PromptType type = PromptType.List;
        String promptText;
        List<Option<EntityId>> options;        
        Container window;
        Label promptLabel;
        Container optionContainer;
        Container promptContainer;
        OptionAction closeAction;
        float scale = 1;
        
        public Prompt( EntityId target ) {
            this.target = target;
        }

        public boolean isVisible() {
            return window != null && window.getParent() != null;
        }

        /**
         * Without a close option, choosing any option closes the prompt.
         */
        public boolean isAutoclose() {
            return closeAction == null;
        }
        
        protected String[] split( String s ) {
            if( s == null ) {
                return new String[] {null, null};
            }
            // Split the text into the first line and the rest
            int split = Math.max(s.indexOf('\n'), s.indexOf('\r'));
            if( split < 0 || split >= s.length() - 1 ) {
                return new String[] {s, null};
            }
            String first = s.substring(0, split);
            String rest = s.substring(split + 1);
            return new String[] {first, rest};
        }

        /**
         * Removes any shown window and builds a new one for the current type; for any other type
         * the old window stays detached and no new one is built.
         */
        protected void resetWindow() {
            if( window != null ) {
                window.removeFromParent();
            }
            switch( type ) {
                case Radial:
                case List:
                    createContextMenu();
                    break;
                case Dialog:
                    createDialog();
                    break;
                default:
                    // Just set it to auto close
                    closeAction = null;
            }
        }
        
        /**
         * An existing optionContainer is moved into the new window, so option buttons survive a
         * type change.
         */
        protected void createContextMenu() {
            ElementId base = new ElementId("contextMenu.window");
            window = new Container(base.child("container"));
            window.setLocalScale(scale);
            promptLabel = window.addChild(new Label(promptText, base.child("title.label")));
            if( optionContainer != null ) {
                window.addChild(optionContainer);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")));
            }
        }

        /**
         * Text goes in the center as markdown, and options go along the bottom (South) of the
         * BorderLayout.
         */
        protected void createDialog() {
            ElementId base = new ElementId("dialog.window");                
            window = new Container(new BorderLayout(), base.child("container"));
            window.setInsets(new Insets3f(5, 5, 5, 5));
            window.setBorder(new QuadBackgroundComponent(new ColorRGBA(0.01f, 0.1f, 0.01f, 0.9f)));
            window.setLocalScale(scale);
            promptContainer = window.addChild(MarkdownUtil.createContainer(new ElementId("book.page")));
            if( promptText != null ) {                    
                MarkdownUtil.populateContainer(promptContainer, maxDialogTextWidth, promptText);                    
            }
            if( optionContainer != null ) {
                window.addChild(optionContainer, BorderLayout.Position.South);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")), BorderLayout.Position.South);
            }
        }
  
        /**
         * With ConsumeAndClose, a click outside the window is consumed, closes the popup and calls
         * closePrompt with runClose true, so dismissing counts as choosing the close option; the
         * zero-alpha color makes the blocking layer invisible.
         */
        protected void attach() {
            log.info("attach()");
            if( window.getParent() == null ) { 
                GuiGlobals.getInstance().getPopupState().showPopup(window, PopupState.ClickMode.ConsumeAndClose,
                                                                   o->{closePrompt(this, true);},
                                                                   new ColorRGBA(1, 0, 0, 0));
            }                
        }
        
        /**
         * Hides the window and, when runClose is true and a close option exists, runs that option
         * as if its button had been pressed.
         */
        protected void detach( boolean runClose ) {
            log.info("detach()");
            if( window == null ) {
                log.error("Window is null when trying to detach prompt", new Throwable("stack trace"));
                return;
            }
            window.removeFromParent();            
            log.info("closeAction:" + closeAction);
            if( runClose && closeAction != null ) {
                // No button is passed; OptionAction.execute does not read it.
                closeAction.execute(null);
            }
        }        
        
        /**
         * Places the window after its content changes; List and Radial windows follow the target
         * location, while a Dialog gets a fixed anchor and a minimum size.
         */
        protected void resetPosition() {
            // Clearing the preferred size first makes getPreferredSize report the natural content
            // size, not a size set by an earlier dialog layout.
            window.setPreferredSize(null);
            Vector3f pref = window.getPreferredSize().mult(scale);
            Vector2f size = gui.getGuiSize();

            switch( type ) {
                case Radial:
                case List: {
                    Vector3f loc = null;
                    if( locationFunction != null ) {
                        // The z of the returned vector is overwritten with the window's current z
                        // so the target location does not change the layering.
                        loc = locationFunction.apply(target);
                        loc.z = window.getLocalTranslation().z;
                    } else {
                        // Lemur positions a window by its top-left corner, so for a 1280x720 GUI
                        // and a 200x100 window this gives (540, 410): the top edge at 410 and the
                        // bottom at 310, centered on 360.
                        loc = new Vector3f(size.x * 0.5f - pref.x * 0.5f, size.y * 0.5f + pref.y * 0.5f, 100);
                    }
                    log.info("Target location:" + loc);
                    window.setLocalTranslation(loc);                
                    break;
                }
                case Dialog: {                
                    // Set a position and a preferred size
                    window.setLocalTranslation(size.x * 0.1f, size.y * 0.9f, 100);
                    float x = Math.max(size.x * 0.4f, pref.x);
                    float y = Math.max(size.y * 0.4f, pref.y);
                    // Divided by scale because the preferred size is in the window's unscaled
                    // units, while pref was multiplied by scale above.
                    window.setPreferredSize(new Vector3f(x / scale, y / scale, pref.z / scale));
                    break;
                }
            }
        }
        
        /**
         * Rebuilds the window only when the type changes or none exists yet, replaces the text
         * only when it differs, and then always drops the current options.
         */
        public void updatePrompt( PromptType type, String promptText ) {
            
            if( this.type != type || window == null ) {
                this.type = type;
                resetWindow();
            }
            if( !Objects.equals(this.promptText, promptText) ) {
                this.promptText = promptText;
                if( type == PromptType.Dialog ) {
                    MarkdownUtil.populateContainer(promptContainer, maxDialogTextWidth, promptText);                    
                } else if( promptLabel != null ) {
                    promptLabel.setText(promptText);
                } else {
                    log.warn("promptLabel is null when trying to set text, promptType:" + type, new Throwable("stack trace"));
                }
            }            
            
            // Clear out the options
            updateOptions(new ArrayList<>(), null);
            
            resetPosition();
        }

        /**
         * Rebuilds all buttons from the given list, builds the window first if none exists, and
         * resets the close action each time.
         */
        public void updateOptions( List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            log.info("updateOptions(" + options + ", " + closeOption + ")");
            if( window == null ) {
                resetWindow();
            }

            this.options = options;
            // Old buttons are removed even when the same options are sent again, so repeated
            // updates never stack buttons.
            optionContainer.clearChildren();
            for( Option<EntityId> option : options ) {
                OptionAction action = new OptionAction(this, option);
                optionContainer.addChild(new ActionButton(action));
            }
            if( closeOption != null ) {
                // The close option gets a button as well, and it is also what detach runs when the
                // prompt is dismissed.
                closeAction = new OptionAction(this, closeOption);
                optionContainer.addChild(new ActionButton(closeAction));
            } else {
                closeAction = null;
            }
            
            // A Dialog gets a plain Close button only when no close option was supplied, while
            // List and Radial windows always get a Cancel button in addition to any close option.
            if( type == PromptType.Dialog ) {
                if( closeAction == null ) {
                    optionContainer.addChild(new ActionButton(new CloseAction(this, "Close"))); 
                }
            } else {
                optionContainer.addChild(new ActionButton(new CloseAction(this, "Cancel"))); 
            }            
            
            resetPosition();
        }        
    }
    
    /**
     * Button action for one server option; it runs that option's action and closes the prompt when
     * appropriate.
     */
    private class OptionAction extends Action {
        Prompt prompt;
        Option<EntityId> option;
        
        public OptionAction( Prompt prompt, Option<EntityId> option ) {
            this.prompt = prompt;
            this.option = option;
 
            setName(option.getDisplay());
        }   
 
        @Override
        public void execute( Button source ) {
            log.info("run:" + option);            
            EntityId target = option.getTarget();
            // Options without their own target act on the entity the prompt belongs to.
            if( target == null ) {
                target = prompt.target;
            }
            session.runAction(target, option.getActionId(), option.getParameters());
            // Closes with runClose false because either there is no close action or this action is
            // the close action and has just run; other options leave a prompt that has a close
            // option open.
            if( prompt.isAutoclose() || prompt.closeAction == this ) {
                closePrompt(prompt, false);
            }
        }
    }
    
    /**
     * Local Close or Cancel button; closing with runClose true still sends the close option when
     * one exists.
     */
    private class CloseAction extends Action {
        private Prompt prompt;

        public CloseAction( Prompt prompt, String name ) {
            super(name);
            this.prompt = prompt;           
        }
        
        @Override
        public void execute( Button source ) {
            closePrompt(prompt, true);     
        }
    }
    
    /**
     * Session callbacks are not handled in place; each one is queued so Lemur widgets are touched
     * only on the application thread.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        @Override
        public void setAvatar(EntityId avatar) {
            log.info("setAvatar(" + avatar + ")");
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info("showPrompt(" + target + ", " + type + ", " + prompt + ")");
            // Hand the update off to the application thread
            getApplication().enqueue(()->updatePrompt(target, type, prompt));
        }

        /**
         * This form has no close option, so the resulting prompt closes after any choice.
         */
        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            log.info("showOptions(" + target + ", " + options + ")");
            // Hand the update off to the application thread
            getApplication().enqueue(()->updateOptions(target, options, null));  
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options, 
                                 Option<EntityId> cancelOption ) {
            log.info("showOptions(" + target + ", " + options + ", " + cancelOption + ")");
            // Hand the update off to the application thread
            getApplication().enqueue(()->updateOptions(target, options, cancelOption));  
        }
    }   
}
