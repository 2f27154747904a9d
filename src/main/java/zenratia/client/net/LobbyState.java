/*
 * Shows a modal window that lists the player's characters beside a character editor, and drives
 * the shared state machine when the player plays or exits. onEnable builds the character container
 * from the EntityData and player id stored by setPlayer, so setPlayer is expected to run first.
 * Each update feeds the container into the name-sorted characters list. When the list selection
 * changes, the chosen entity is loaded into the editor, and the list stays visible only while the
 * editor is read-only. Playing triggers "play", opens a progress view, and runs a WorldPreloader
 * job whose completion either attaches the game session or triggers "failure".
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mworld.World;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.ProgressState;
import zenratia.client.net.character.CharacterEditor;
import zenratia.client.net.character.CharacterViewState;
import zenratia.client.net.character.MapEntity;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.fabric.FabricConfig;
import zenratia.fabric.ShapeConfig;
import zenratia.net.AccountSession;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lobby state for choosing, editing and creating characters.
 *
 */
public class LobbyState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LobbyState.class);

    private boolean singlePlayer;
    private StateMachine<String, String> fsm;

    private Container window;
    private Container charMgr;
    private ListBox<Entity> characterList;
    private VersionedReference<Integer> selectedCharRef;
    private Label worldName;
    private World world;
    private EntityData ed;
    private EntityId player;
    private CharacterContainer charContainer;
    private VersionedList<Entity> characters = new VersionedList<>();
    private CharacterEditor editor;
    private CreditsState blurbs;
    private CharacterViewState viewState;

    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        this.singlePlayer = singlePlayer;
        // Starts disabled. The window and the services it uses are wired up in onEnable, once
        // something enables this state.
        setEnabled(false);
    }

    public EntityData getEntityData() {
        // Looks up the connection's EntityData on each call, rather than reading the ed field that
        // setPlayer fills.
        return getState(ConnectionState.class).getEntityData();
    }

    public CharacterViewState getViewState() {
        return viewState;
    }

    protected void play( Entity character ) {
        log.info("play(" + character + ")");

        // Change state first so we can open a progress monitor view
        fsm.trigger("play", character.getId());

        // Fire up some music just to take the edge off
        SoundState sounds = getState(SoundState.class);
        if( !sounds.isPlaying("Loading Music") ) {
            sounds.playMusic("Loading Music", 1);
        }
        startBlurbs();

        // Splash screen, progress monitor, etc...
        String mainProgress = "Entering world...";
        // The filter is given a thread and returns true only when one of that thread's progress
        // trackers has exactly the name "Entering world...", the same name the view is opened for
        // below.
        getState(ProgressState.class).setMainThreadFilter((thread) -> {
            // So here we are saying that we want the progress view to be blocking
            // the main thread if the main thread is actually waiting for some named
            // progress tracker to complete.

            @SuppressWarnings("unchecked")
            ProgressTrackers.ThreadTrackers trackers = ProgressTrackers.getThreadTrackers(thread);
            log.info("trackers:" + trackers);
            for( ProgressTracker t : trackers ) {
                log.info("Checking:" + t.getName() + " against:" + mainProgress);
                if( mainProgress.equals(t.getName()) ) {
                    return true;
                }
            }
            return false;
        });

        // Open a progress monitoring view for the name we expect.
        getState(ProgressState.class).openView(this, mainProgress);
        getState(ProgressState.class).setSplash("Splash/loading1.jpg");

        // Start background preparation of the world.
        WorldPreloader preloader = new WorldPreloader(character.getId(), getState(ConnectionState.class));
        // The callback receives null on success and the error otherwise. On failure the blurbs and
        // progress view are torn down here, because closeProgressView is never reached on that
        // path.
        preloader.onDone((error) -> {
            // Pre-loading is done
            if( error != null ) {
                // Means there was exception
                stopBlurbs();
                getState(ProgressState.class).releaseView(this);
                fsm.trigger("failure", error);
                return;
            }

            log.info("Starting real game session...");

            // Stop the sounds
            sounds.stopAll(5);

            // And now create the game session to get the 3D world under way
            getStateManager().attach(new GameSessionState(preloader, singlePlayer));

            // Now we will do 4 cycles to fully release the progress view 
            getApplication().enqueue(() -> {
                // This queued run calls closeProgressView(3), which then queues runs for 2, 1 and
                // 0. The view is therefore released on the fourth trip through the application
                // queue.
                closeProgressView(3);
            });
        });

        // Having set a callback we can hand it to the job state
        getState(JobState.class).execute(preloader, 0);
    }

    /**
     * A positive count defers by queuing itself again with one less, so a count of n releases
     * after n further queue trips. Zero or less releases the view at once, clears the main-thread
     * filter set in play, and stops the blurbs.
     */
    protected void closeProgressView( int left ) {
        log.info("closeProgressView(" + left + ")");
        if( left > 0 ) {
            // Let's let a couple cycles go by
            getApplication().enqueue(()->{
                closeProgressView(left - 1);
            });
            return;
        }

        getState(ProgressState.class).releaseView(this);
        getState(ProgressState.class).setMainThreadFilter(null);
        stopBlurbs();
    }

    protected void startBlurbs() {
        // Guards against attaching the same CreditsState twice when play runs again. stopBlurbs
        // detaches without such a check.
        if( getStateManager().hasState(blurbs) ) {
            return;
        }
        getStateManager().attach(blurbs);
    }

    protected void stopBlurbs() {
        getStateManager().detach(blurbs);
    }
 
    protected void exit() {
        log.info("exit");
        fsm.trigger("exit");
    }

    protected void createCharacter() {
        log.info("createCharacter()");

        // A fresh MapEntity has no id, which saveCharacter treats as a new character. The list is
        // then hidden if the editor reports it is not read-only.
        editor.setCharacter(new MapEntity());
        updateListVisibility();
    }

    protected void doCreateCharacter() {
        log.info("doCreateCharacter()");
    }

    public void setPlayer( String userId ) {
        this.ed = getState(ConnectionState.class).getEntityData();
        // Passing true makes getState throw when no ConnectionState is attached, instead of
        // returning null.
        this.world = getState(ConnectionState.class, true).getService(World.class);
        // Finds an entity whose Name component's name field equals userId. If none matches, the
        // other overload stores a null player and starts updateInfo before the check below throws.
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", userId);
        setPlayer(ed.findEntity(filter, Name.class));
        if( player == null ) {
            throw new IllegalArgumentException("Player not found:" + userId);
        }
    }

    public void setPlayer( EntityId player ) {
        log.info("setPlayer(" + player + ")");
        this.ed = getState(ConnectionState.class).getEntityData();
        this.world = getState(ConnectionState.class, true).getService(World.class);
        this.player = player;
        updateInfo();
    }

    protected void updateInfo() {
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId worldEntity = account.getWorldEntity();
        // The world entity's Name is read in runOnWorker, off the update thread. The label is set
        // in runOnUpdate, which JobState runs on the update thread where GUI changes belong.
        getState(JobState.class).execute(new Job() {
            private Name name;

            public void runOnWorker() {
                name = ed.getComponent(worldEntity, Name.class);
            }

            public double runOnUpdate() {
                worldName.setText("World: " + name.getName());
                return 0;
            }
        });
    }

    @Override
    protected void initialize( Application app ) {

        // Attached here and detached in cleanup, so the view state lives as long as this state is
        // attached, whether enabled or not.
        this.viewState = new CharacterViewState();
        app.getStateManager().attach(viewState);

        // Create a window to hold us
        this.window = new Container(new BorderLayout(), new ElementId("window"));

        // Y is the main axis with FillMode.Last, so the trailing empty Label absorbs spare height.
        // This keeps the buttons and list at their preferred heights.
        this.charMgr = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even));
        window.addChild(charMgr, BorderLayout.Position.West);
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "createCharacter")));
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "exit")));
        characterList = charMgr.addChild(new ListBox<Entity>(characters));
        characterList.setVisibleItems(10);
        characterList.setCellRenderer(new CharacterRenderer());
        // The selection reference lets update() detect a selection change cheaply, without
        // comparing items each frame.
        selectedCharRef = characterList.getSelectionModel().createSelectionReference();
        charMgr.addChild(new Label(""));

        worldName = window.addChild(new Label("World Name", new ElementId("window.title")), 
                                                              BorderLayout.Position.North);
        worldName.setTextHAlignment(HAlignment.Center);

        // Size the window to the displayed GUI area
        Vector2f size = getState(GuiState.class).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // Each dimension becomes the larger of 90% of the GUI size and the preferred size. For
        // example, a 1280x720 GUI with a 400x300 preferred size gives 1152x648.
        pref.x = Math.max(size.x * 0.9f, pref.x);
        pref.y = Math.max(size.y * 0.9f, pref.y);
        window.setPreferredSize(pref);

        // Now add a character editor in the center
        editor = new CharacterEditor(this);
        // Equal left and right weights of 0.5 split the spare width evenly, which centres the
        // editor horizontally.
        editor.setInsetsComponent(new DynamicInsetsComponent(0f, 0.5f, 0f, 0.5f));
        window.addChild(editor, BorderLayout.Position.Center);


        // Create the little world generation blurbs
        this.blurbs = new CreditsState();
        String[] messages = new String[] {
            
                "When entering a new world for the first time\nloading can take a while.",
                "Town and village placement is purely random and not finalized.",
                "The frequency of points of interest is overly chaotic\n...and placement is sometimes just weird.",
                "For a new world, it may take a while before far generation settles\nand the game may feel sluggish during that time.",
                "While playing, additional far-generation progress will be shown in the lower right corner.",
                "Thanks for playing the game!!!",
                "Thanks for waiting for the world generation to complete."
        };
        List<String> list = Arrays.asList(messages);
        // subList is a view over the array that Arrays.asList wraps, so shuffling it reorders
        // messages itself. The first and last messages stay in place while the middle five are
        // shuffled, and the loop below sees that shuffled order.
        List<String> sublist = list.subList(1, messages.length - 1);
        Collections.shuffle(sublist);
        double duration = 9;
        double nextTime = 1;
        for( String s : messages ) {
            // Messages run back to back for 9 seconds each from time 1. The first covers 1–10, the
            // second 10–19, and the seventh 55–64.
            blurbs.addCredit(s, nextTime, nextTime + duration, 0.5, 0.1);
            nextTime += duration;
        }
    }

    @Override
    protected void cleanup( Application app ) {
        app.getStateManager().detach(viewState);
    }

    @Override
    protected void onEnable() {

        FabricConfig.loadAssets(getApplication().getAssetManager());
        ShapeConfig.loadAssets(getApplication().getAssetManager());

        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window);

        // A new container is created and started on each enable and stopped in onDisable. It
        // filters on the ed and player last stored by setPlayer.
        this.charContainer = new CharacterContainer(ed, player);
        charContainer.start();

        Locale locale = Locale.getDefault();
        log.info("Current locale:" + locale);
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        // Only the country part of the default locale is sent, for example "US" for en_US.
        dataSession.setLocale(locale.getCountry());

        CharacterSession charSession = getState(ConnectionState.class, true).getService(CharacterSession.class);
        editor.initialize(charSession, dataSession);
    }

    @Override
    public void update( float tpf ) {
        charContainer.update();
        // The reference reports true once per selection change. A selected entity is wrapped in a
        // new MapEntity for editing, and a cleared selection empties the editor.
        if( selectedCharRef.update() ) {
            Entity e = characterList.getSelectedItem();
            if( e != null ) {
                editor.setCharacter(new MapEntity(e ));
            } else {
                editor.setCharacter(null);
            }
            updateListVisibility();
        }
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        charContainer.stop();
    }

    public void checkCancelEdit( String message ) {
        // Only "Yes" calls cancelEdit. "No" and "Cancel" both close the panel without doing
        // anything.
        getState(OptionPanelState.class).show("Really cancel?", message, 
                                              new Action[]{
                                              new CallMethodAction("Yes", this, "cancelEdit"),
                                              new EmptyAction("No"),
                                              new EmptyAction("Cancel")});

    }

    public void cancelEdit() {
        log.info("Cancel edit");
        // Clearing the selection is also picked up by the next update, which sets the editor to
        // null again with the same result.
        characterList.getSelectionModel().clear();
        editor.setCharacter(null);
        updateListVisibility();

    }

    public void saveEditAndPlay() {
        saveCharacter();
        // saveCharacter stores the new id on a new character before play reads character.getId()
        // for the "play" trigger.
        play(editor.getCharacter());
    }

    public void saveCharacter() {
        MapEntity mapped = editor.getCharacter();
        CharacterSession session = getState(ConnectionState.class).getService(CharacterSession.class);
        // A missing id marks a character that has never been saved. The id returned by
        // createCharacter is stored back, so a later save updates the character instead of
        // creating a duplicate.
        if( mapped.getId() == null ) {
            // New character
            Name name = mapped.get(Name.class);
            EntityId newId = session.createCharacter(name.getName(), mapped.getComponents());
            mapped.setId(newId);
        } else {
            session.updateCharacter(mapped.getId(), mapped.getComponents()); 
        }
    }

    protected void updateListVisibility() {
        // The list is attached only while the editor is read-only. The parent checks stop charMgr
        // from being added twice or removed when it is already detached.
        if( editor.isReadOnly() && charMgr.getParent() == null ) {
            window.addChild(charMgr, BorderLayout.Position.West);
        } else if( !editor.isReadOnly() && charMgr.getParent() != null ) {
            window.removeChild(charMgr);
        }
    }

    private class EntityNameComparator implements Comparator<Entity> {

        @Override
        public int compare( Entity e1, Entity e2 ) {
            String n1 = e1.get(Name.class).getName();
            String n2 = e2.get(Name.class).getName();
            return n1.compareTo(n2);
        }
    }

    private class CharacterContainer extends EntityContainer<Entity> {

        private final Comparator<Entity> comparator = new EntityNameComparator();

        public CharacterContainer( EntityData ed, EntityId player ) {
            // Tracks entities whose CreatedBy.creatorId equals the player and that also have a
            // Name, which the comparator and renderer depend on.
            super(ed, Filters.fieldEquals(CreatedBy.class, "creatorId", player), CreatedBy.class, Name.class);
        }

        protected Entity addObject( Entity e ) {

            // Binary search by name keeps characters sorted. A miss returns -(insertion point)-1,
            // so -3 becomes index 2. On a duplicate name, the new entity is inserted at the
            // matching index, ahead of that entry.
            int index = Collections.binarySearch(characters, e, comparator);
            if( index < 0 ) {
                index = -(index + 1);
            }
            characters.add(index, e);
            return e;
        }

        /**
         * A renamed character keeps its old position, because updates do not re-sort the list.
         */
        protected void updateObject( Entity object, Entity e ) {
            // Nothing to do.
        }

        protected void removeObject( Entity object, Entity e ) {
            characters.remove(e);
        }
    }

    private class CharacterRenderer extends DefaultValueRenderer<Entity> {

        @Override
        protected String valueToString( Entity value ) {
            return value.get(Name.class).getName();
        }

        public Panel getView( Entity value, boolean selected, Panel existing ) {
            return super.getView(value, selected, existing);
        }
    }
}
