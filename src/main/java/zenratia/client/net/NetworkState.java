/*
 * Drives the client through connecting, logging in, the lobby and play with a string-keyed state
 * machine whose triggers come from account callbacks, child states and the public trigger method.
 * For a remote server, connect adds the login, account, lobby, time and connection child states,
 * moves account callbacks onto the application thread as machine triggers, then starts the
 * machine. For single player, start finds or creates a player entity, attaches a local host, and
 * once it is running connects to it and logs in automatically with a token. When the machine
 * terminates, stop closes the connection and game session and returns to the main menu or host
 * management.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.network.ClientStateListener;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fsm.TransitionEvent;
import com.simsilica.fsm.TransitionListener;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.sim.SimEvent;
import com.simsilica.state.CompositeAppState;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.client.AccountClientService;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CompositeAppState, so the login, lobby and connection states it adds with addChild are looked
 * up with getChild and dropped together by clearChildren.
 */
public class NetworkState extends CompositeAppState
{
    /**
     * State names of the machine; the transitions between them are declared in
     * configureRemotePlayerFsm.
     */
    public static final String STATE_CONNECTING = "Connecting";
    public static final String STATE_CONNECTED = "Connected";
    public static final String STATE_LOGGING_IN = "Logging In";
    public static final String STATE_LOGGED_IN = "Logged In";
    public static final String STATE_AUTHENTICATING = "Authenticating";
    public static final String STATE_CREATE_ACCOUNT = "Create Account";
    public static final String STATE_WAIT_FOR_ACCOUNT = "Wait for Account";
    public static final String STATE_ENTERING_WORLD = "Entering World";
    public static final String STATE_PLAYING = "Playing";

    /**
     * Trigger names passed to fsm.trigger; T_DISCONNECT and T_EXIT are default terminations, so
     * either ends the machine from any state.
     */
    public static final String T_DISCONNECT = "disconnect";
    public static final String T_SUCCESS = "success";
    public static final String T_FAILURE = "failure";
    public static final String T_BACK = "back";
    public static final String T_EXIT = "exit";
    public static final String T_LOGIN = "login";
    public static final String T_PLAY = "play";
    public static final String T_CHALLENGE = "challenge";
    public static final String T_CREATE = "create";

    private float nextTime = 5;
    private int testIndex = 0;
    private String[][] testTriggers = new String[][] {
            { "success", null },
            { "challenge", null },
            { "create", null },
            { "create", "MyUser" },
            { "success", null },
            { "play", "MyUser" }
    };

    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    /**
     * Fetched in initialize and written by saveGameInfo under "lastGame".
     */
    private ConfigurationState config;
    /**
     * One machine shared with the child states, which receive it in their constructors, so a
     * trigger from any of them moves the same flow.
     */
    private StateMachine<String, String> fsm;


    public NetworkState()
    {
        super();
        // Built here so its states already exist when initialize looks them up with fsm.getState
        // to attach listeners and enter/exit hooks.
        this.fsm = configureRemotePlayerFsm();
    }

    /**
     * Gives the second half of the single-player user id user@host, or "unknown" when the local
     * host lookup throws.
     */
    protected String getHost()
    {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        } catch( IOException e ) {
            log.error("Error retriving local host information", e);
            return "unknown";
        }
    }

    /**
     * Sleeps the calling thread, rethrowing an interruption as an unchecked exception so callers
     * need no checked handler.
     */
    protected void safeSleep( long ms )
    {
        try {
            Thread.sleep(ms);
        } catch( InterruptedException e ) {
            throw new RuntimeException("blah", e);
        }
    }

    /**
     * Lets UI code fire triggers such as T_PLAY, T_BACK or T_EXIT on the shared machine.
     */
    public void trigger( String trigger )
    {
        fsm.trigger(trigger);
    }

    /**
     * If start throws, hosting and any connection are torn down before the exception is rethrown,
     * so the caller still sees the failure.
     */
    public void startSinglePlayer( WorldManager world, GameInfo lastGame )
    {
        log.info("startSinglePlayer(" + world + ", " + lastGame + ")");

        try {
            // Start the local game
            start( world, lastGame );
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            stopHosting();
            stop();
            throw e;
        }
    }

    /**
     * The progress view is opened with this state as owner and released only when the host reports
     * it has started, at which point the management UI is attached.
     */
    public void startHosting( WorldManager world, int port, String description )
    {
        // Removed again by stopHosting.
        EventBus.addListener( this, SimEvent.simFailed );
        getState(ProgressState.class).openView(this, "Loading world...");

        getStateManager().attach(new HostedGameState(world, port, description, false, null)
                                 .onStarted(()->{
                                     getStateManager().attach(new HostManagementState());
                                     getState(ProgressState.class).releaseView(this);
                                 }));
    }

    /**
     * Each detach is guarded by a null check, so calling this with nothing hosted does nothing.
     */
    public void stopHosting()
    {
        EventBus.removeListener( this, SimEvent.simFailed );

        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            getStateManager().detach(host);
        }

        HostManagementState admin = getState(HostManagementState.class);
        if( admin != null ) {
            getStateManager().detach(admin);
        }
    }

    /**
     * Every child state is added before fsm.start, because the machine's enter hooks look them up
     * with getState. The loginStatus consumer is told each login result on the application thread
     * before the machine is triggered.
     */
    public void connect( String ip, int port, Consumer<Boolean> loginStatus )
    {
        // Add the child states as needed.  The FSM controls which
        // ones are enabled.
        addChild(new LoginState(ip, fsm));
        addChild(new CreateAccountState(fsm));
        addChild(new LobbyState(false, fsm));
        addChild(new TimeState());

        ConnectionState connection = addChild(new ConnectionState(fsm, ip, port, null));
        // Only add local services if we aren't hosting locally.
        if( getState(HostedGameState.class) == null ) {
            // Add the local fabric index
            connection.addService(new FabricIndexSetup(getApplication()));
        }

        AccountClientService account = connection.getService(AccountClientService.class);

        account.addAccountListener(new AccountListener() {
            @Override
            public void challenge( String randomSalt, List<String> caps )
            {
                log.info("challenge(" + randomSalt + ", " + caps + ")");
                // Account callbacks are moved onto the application thread with enqueue, so state
                // changes and triggers happen there. LoginState gets the salt and caps before
                // T_CHALLENGE moves Connected to Logging In.
                getApplication().enqueue(()->{
                    getState(LoginState.class).challenge(randomSalt, caps);
                    fsm.trigger(T_CHALLENGE, caps);
                });
            }
            @Override
            public void loginStatus( boolean loggedIn, String message )
            {
                log.info("loginStatus(" + loggedIn + ", " + message + ")");
                getApplication().enqueue(()->{
                    loginStatus.accept(loggedIn);

                    // The lobby gets the player entity before T_SUCCESS moves Authenticating to
                    // Logged In, whose enter hook enables LobbyState. On failure the machine
                    // returns to Logging In and the String failure listener shows the message.
                    if( loggedIn ) {
                        getState(LobbyState.class).setPlayer(account.getUserEntity());
                        getState(LoginState.class).loginSuccessful();
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }
            @Override
            public void accountStatus( boolean success, String message )
            {
                log.info("accountStatus(" + success + ", " + message + ")");
                getApplication().enqueue(()->{
                    // From Wait for Account, success returns to Logging In and failure goes back
                    // to Create Account.
                    if( success ) {
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }
        });

        // ip is the start payload, which the Connecting progress text appends.
        fsm.start(ip);
    }

    /**
     * The player is named by user.name and host, so "player1" on host "pc" gives "player1@pc"; the
     * same id finds the same entity in a later game on that world.
     */
    protected void start( WorldManager world, GameInfo lastGame )
    {
        EventBus.addListener( this, SimEvent.simFailed );

        // Find a user name/id to use
        String user = System.getProperty("user.name");
        String host = getHost();
        String userId = user + "@" + host;

        final EntityId player;

        EntityId previous = world.findNamedEntity(userId);
        if( previous == null ) {

            // Create the entity now
            log.info("World does not have a local player yet, creating one for:" + userId);
            player = world.getEntityData().createEntity();
            world.getEntityData().setComponents(player, new Name(userId));
        } else {
            log.info("Using existing player:" + userId + "  entityId:" + previous);
            player = previous;
        }

        // A lastGame whose user id or entity differs from the current player is only logged; the
        // current player is still used.
        if( lastGame != null && (!Objects.equals(userId, lastGame.userId) || !Objects.equals(player, lastGame.userEntity)) ) {
            // Users don't match
            log.warn("Last game's user does not match current user, user:" + userId + ", " + player + "  last user:" + lastGame.userId + ", " + lastGame.userEntity);
        }


        // Generate the token
        Supplier<String> tokenSupplier = Suppliers.ofInstance("for now");

        // Show the progress UI while the world loads
        getState(ProgressState.class).openView(this, "Loading world...");

        // The host listens on this port and the loopback connection below uses the same value.
        int port = 8969;
        getStateManager().attach(new HostedGameState(world, port, "single player", true,
                                                     tokenSupplier).onStarted(()->{
            // Runs only once the host has started. No login or account-creation states are added,
            // because login here is automatic.
            addChild(new LobbyState(true, fsm));
            addChild(new TimeState());
            ConnectionState connection = addChild(new ConnectionState(fsm, "127.0.0.1", port, tokenSupplier));

            AccountClientService account = connection.getService(AccountClientService.class);

            account.addAccountListener(new AccountListener() {
                @Override
                public void challenge( String randomSalt, List<String> caps )
                {
                    log.info("challenge(" + randomSalt + ", " + caps + ")");
                    getApplication().enqueue(()->{
                        // T_LOGIN moves Connected straight to Authenticating, with userId as
                        // payload for the "Authenticating:" progress text, before credentials are
                        // sent.
                        fsm.trigger(T_LOGIN, userId);

                        Map<String,Object> creds = new HashMap<>();
                        creds.put("token", tokenSupplier.get());

                        account.login(userId, creds);
                    });
                }
                @Override
                public void loginStatus( boolean loggedIn, String message )
                {
                    log.info("loginStatus(" + loggedIn + ", " + message + ")");
                    getApplication().enqueue(()->{
                        if( loggedIn ) {
                            getState(LobbyState.class).setPlayer(account.getUserEntity());
                            fsm.trigger(T_SUCCESS, message);
                        } else {
                            fsm.trigger(T_FAILURE, message);
                        }
                    });
                }
                @Override
                public void accountStatus( boolean success, String message )
                {
                    log.info("accountStatus(" + success + ", " + message + ")");
                    // Account creation has no place in the single-player flow, so this callback
                    // throws.
                    throw new UnsupportedOperationException("Account operations not supported in single player");
                }
            });

            fsm.start("localhost");
            // Releases the view opened before the host was attached.
            getState(ProgressState.class).releaseView(this);
        }));
    }

    /**
     * Registered with fsm.onStop, so it runs whenever the machine terminates, and it is also
     * called directly when startSinglePlayer fails.
     */
    protected void stop()
    {
        log.info("stop()");

        ConnectionState connection = getChild(ConnectionState.class);
        if( connection != null ) {
            // Closed before removal, so the removed child holds no open connection.
            connection.close();
            removeChild(connection);
        }

        // Clean up any running game session
        GameSessionState gst = getState(GameSessionState.class);
        if( gst != null ) {
            // Disabled before it is detached.
            gst.setEnabled(false);
            getApplication().getStateManager().detach(gst);
        }

        HostedGameState hostedGame = getState(HostedGameState.class);
        log.info("hosted game:" + hostedGame);
        if( hostedGame != null ) {

            // A single player game stops the local host, otherwise
            // the host keeps running and its management UI returns.
            if( hostedGame.isSinglePlayer() ) {
                stopHosting();
                getState(MainMenuState.class).setEnabled(true);
            } else {
                // Tells the management UI this client is no longer connected before it is shown
                // again.
                getState(HostManagementState.class).setConnected(false);
                getState(HostManagementState.class).setEnabled(true);
            }

        } else {
            getState(MainMenuState.class).setEnabled(true);
        }

        // Removes every child state, so the next connect or start adds fresh ones.
        clearChildren();
    }

    /**
     * Runs when Entering World is entered, and only for a single-player host. It saves the world
     * directory, user name and entity as "lastGame", which start later compares against the
     * current player.
     */
    protected void saveGameInfo()
    {
        HostedGameState host = getState(HostedGameState.class);
        if( host == null || host.isSinglePlayer() == false ) {
            return;
        }

        WorldManager world = host.getWorldManager();

        WorldInfo info = world.getInfo();

        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId user = account.getUserEntity();
        // The entity's name, which for a player created by start is the user@host id.
        String userId = world.getName(user);

        GameInfo game = new GameInfo(info.getDirectory(), userId, user, null);

        log.info("gameInfo:");
        log.info("  world:" + info);
        log.info("  userId:" + userId + "  user entity:" + user);
        config.set("lastGame", game);
    }

    /**
     * Enter/exit listener for the progress view, owned by the machine. A null text releases the
     * view, so it is used as the exit hook. Otherwise the payload is appended, so "Connecting:"
     * with payload "localhost" shows "Connecting:localhost".
     */
    protected class UpdateProgress implements TransitionListener<String>
    {
        private String text;
        private RangedValueModel progressValue;

        public UpdateProgress( String text )
        {
            this(text, null);
        }

        public UpdateProgress( String text, RangedValueModel progressValue )
        {
            this.text = text;
            this.progressValue = progressValue;
        }

        @Override
        public void transition( TransitionEvent<String> t )
        {
            log.info("Update progress:" + t);
            ProgressState progress = getState(ProgressState.class);
            if( text == null ) {
                progress.setText(null);
                progress.releaseView(fsm);
            } else {
                Object payload = t.getPayload();
                if( payload != null ) {
                    progress.openView(fsm, text + t.getPayload());
                } else {
                    progress.openView(fsm, text);
                }

                // Don't yet handle the value model
            }
        }
    }

    /**
     * A remote login runs success, challenge, login, then success to Logged In, then play and
     * success to Playing. T_BACK in Logging In or Authenticating terminates the machine, which
     * runs stop.
     */
    protected StateMachine<String,String> configureRemotePlayerFsm()
    {
        StateMachine<String,String> fsm = new StateMachine<>();

        // Default global handlers for exit conditions
        fsm.addDefaultTermination(T_DISCONNECT);
        fsm.addDefaultTermination(T_EXIT);

        fsm.setStart(STATE_CONNECTING)
           .addTransition(T_SUCCESS, STATE_CONNECTED);
        fsm.getState(STATE_CONNECTED)
           .addTransition(T_CHALLENGE, STATE_LOGGING_IN)
           .addTransition(T_LOGIN, STATE_AUTHENTICATING);
        fsm.getState(STATE_LOGGING_IN)
           .addTermination(T_BACK)
           .addTransition(T_LOGIN, STATE_AUTHENTICATING)
           .addTransition(T_CREATE, STATE_CREATE_ACCOUNT);
        fsm.getState(STATE_AUTHENTICATING)
           .addTermination(T_BACK)
           .addTransition(T_FAILURE, STATE_LOGGING_IN)
           .addTransition(T_SUCCESS, STATE_LOGGED_IN);
        fsm.getState(STATE_CREATE_ACCOUNT)
           .addTransition(T_BACK, STATE_LOGGING_IN)
           .addTransition(T_CREATE, STATE_WAIT_FOR_ACCOUNT);
        fsm.getState(STATE_WAIT_FOR_ACCOUNT)
           .addTransition(T_BACK, STATE_LOGGING_IN)
           .addTransition(T_FAILURE, STATE_CREATE_ACCOUNT)
           .addTransition(T_SUCCESS, STATE_LOGGING_IN);
        // Logged in -> entering world
        fsm.getState(STATE_LOGGED_IN)
           .addTransition(T_PLAY, STATE_ENTERING_WORLD);
        // entering world -> playing
        fsm.getState(STATE_ENTERING_WORLD)
           .addTransition(T_BACK, STATE_LOGGED_IN)
           .addTransition(T_FAILURE, STATE_LOGGED_IN)
           .addTransition(T_SUCCESS, STATE_PLAYING);
        // playing -> ...
        fsm.getState(STATE_PLAYING)
           .addTransition(T_BACK, STATE_LOGGED_IN);

        return fsm;
    }

    /**
     * The failure and disconnect listeners are chosen by payload type: a String is shown as is, a
     * Throwable's message is cleaned first, and a DisconnectInfo shows its reason. Null from and
     * to states match any transition.
     */
    protected void initialize( Application app )
    {
        this.config = getState(ConfigurationState.class, true);

        // The title is the state being left, so a failed login shows "Authenticating" with the
        // server's message.
        fsm.addTransitionListener(null, null, "failure", String.class, (e)->{
            getApplication().enqueue(()->{
                GuiState gui = getState(GuiState.class);
                gui.showError(String.valueOf(e.getFrom()), String.valueOf(e.getPayload()));
            });
        });
        fsm.addTransitionListener(null, null, "failure", Throwable.class, (e)->{
            getApplication().enqueue(()->{
                // Falls back to the payload's string form when the throwable has no message.
                String msg = cleanupThrowableMessage(e.getPayload(Throwable.class).getMessage());
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                GuiState gui = getState(GuiState.class);
                gui.showError(String.valueOf(e.getFrom()), msg);
            });
        });
        fsm.addTransitionListener(null, null, "disconnect", String.class, (e)->{
            getApplication().enqueue(()->{
                getState(GuiState.class).showError("Disconnected", String.valueOf(e.getPayload()));
            });
        });
        fsm.addTransitionListener(null, null, "disconnect", Throwable.class, (e)->{
            getApplication().enqueue(()->{
                String msg = cleanupThrowableMessage(e.getPayload(Throwable.class).getMessage());
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", msg);
            });
        });
        fsm.addTransitionListener(null, null, "disconnect", ClientStateListener.DisconnectInfo.class, (e)->{
            log.info("Disconnect:" + e.getPayload());
            getApplication().enqueue(()->{
                ClientStateListener.DisconnectInfo info = e.getPayload(ClientStateListener.DisconnectInfo.class);
                String msg = info.reason;
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", msg);
            });
        });

        // setStart hands back the Connecting state, as in configureRemotePlayerFsm, so the hooks
        // attach to it.
        fsm.setStart(STATE_CONNECTING).onEnter(new UpdateProgress("Connecting:"))
                                      .onExit(new UpdateProgress(null));

        fsm.getState(STATE_CONNECTED).onEnter(new UpdateProgress("Waiting for server..."))
                                     .onExit(new UpdateProgress(null));

        fsm.getState(STATE_AUTHENTICATING).onEnter(new UpdateProgress("Authenticating:"))
                                          .onExit(new UpdateProgress(null));

        fsm.getState(STATE_WAIT_FOR_ACCOUNT).onEnter(new UpdateProgress("Creating account:"))
                                            .onExit(new UpdateProgress(null));

        // Saves the game info each time the machine enters Entering World.
        fsm.getState(STATE_ENTERING_WORLD).onEnter(this::saveGameInfo);

        // State visibility mapping, handled on a per-state basis.
        fsm.getState(STATE_LOGGING_IN).onEnter(()->getState(LoginState.class).setEnabled(true))
                                      .onExit(()->getState(LoginState.class).setEnabled(false));

        // Each UI child is enabled only while its matching state is active, and disabled on exit.
        fsm.getState(STATE_CREATE_ACCOUNT).onEnter(()->getState(CreateAccountState.class).setEnabled(true))
                                          .onExit(()->getState(CreateAccountState.class).setEnabled(false));

        fsm.getState(STATE_LOGGED_IN).onEnter(()->getState(LobbyState.class).setEnabled(true))
                                     .onExit(()->getState(LobbyState.class).setEnabled(false));

        // Any termination of the machine tears down the session through stop.
        fsm.onStop(this::stop);
    }

    protected void cleanup( Application app )
    {
    }

    protected void onEnable()
    {
    }

    public void update( float tpf )
    {
    }

    protected void onDisable()
    {
    }

    protected void simFailed( SimEvent event )
    {
        log.info("simulation failed to start");
        getApplication().enqueue(()->{
        });
    }

    // Sometimes we get abort and then error messages like:
    // java.net.SocketException: An existing connection was forcibly closed by the remote host
    // The first is all that we are really interested in.  As well as RPC error messages that
    // we want to show without the extra stuff.

    private static final Pattern ABORT_PATTERN = Pattern.compile("Caused by: com.simsilica.event.EventAbortedException:\\s*(.*)");
    /**
     * Takes the text after the first colon on the line after the RPC error header, so "Error
     * calling remote procedure:x" then "java.lang.RuntimeException: Name taken" on the next line
     * yields "Name taken".
     */
    private static final Pattern RPC_PATTERN = Pattern.compile("Error calling remote procedure:.*\\s.*?:\\s*(.*)");

    /**
     * Null comes back as null. The abort pattern is tried before the RPC pattern, and each is
     * matched anywhere in the message; a captured group stops at the end of its line. A message
     * matching neither comes back unchanged.
     */
    private static String cleanupThrowableMessage( String message )
    {
        if( message == null ) {
            return message;
        }

        Matcher m = ABORT_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }

        m = RPC_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }

        // Return it as is
        return message;
    }

}
