/*
 * Shows a modal form for a new account and sends the user id and password to the account service.
 * create checks the fields, remembers the pending pair and triggers the state machine before
 * sending. The account listener moves each reply onto the application thread. On success the
 * pending credentials go to LoginState; on any reply the pending pair is cleared, so a second
 * reply with nothing pending changes nothing.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.List;

import zenratia.net.AccountListener;
import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The account creation form: user id and password.  Create asks
 *  the server for the account ("create" on the state machine), Cancel goes back to
 *  the login.  A created account's user id is filled into the login form.
 */
public class CreateAccountState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateAccountState.class);

    private StateMachine<String, String> fsm;
    private AccountClientService account;
    /**
     * Made once, so cleanup removes the same listener that initialize added.
     */
    private AccountListener listener = new AccountObserver();

    private Container window;
    private TextField user;
    private PasswordField password;

    private String pendingUser;
    private String pendingPassword;

    public CreateAccountState( StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        // Starts disabled, so attaching the state does not show the form.
        setEnabled(false);
    }

    protected void create() {
        log.info("create()");
        String userId = user.getText().trim();
        String pw = password.getText().trim();
        // Empty after trimming means nothing is sent and the form stays as it is; the password is
        // trimmed too, so " pw " is sent as "pw".
        if( userId.length() == 0 || pw.length() == 0 ) {
            return;
        }
        pendingUser = userId;
        pendingPassword = pw;
        // The state change comes before the request so it happens ahead of any reply
        fsm.trigger("create", userId);
        account.createAccount(userId, pw);
    }

    protected void back() {
        log.info("back()");
        fsm.trigger("back");
    }

    @Override
    protected void initialize( Application app ) {
        // The connection state must already be attached; getState with true fails otherwise.
        account = getState(ConnectionState.class, true).getService(AccountClientService.class);
        account.addAccountListener(listener);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create a New Account...", new ElementId("window.title")));

        Container props = window.addChild(new Container());
        props.addChild(new Label("User ID:"));
        user = props.addChild(new TextField(""), 1);
        user.setPreferredWidth(300);
        props.addChild(new Label("Password:"));
        password = props.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(300);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "create")));
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
        account.removeAccountListener(listener);
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        globals.getPopupState().centerInGui(window);
        // Modal with a half-transparent black backdrop, so the rest of the GUI cannot be used
        // while the form is open.
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0f, 0f, 0f, 0.5f));
        globals.requestFocus(user);
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getPopupState().closePopup(window);
    }

    /**
     *  Hands a created account to the login form.
     */
    private class AccountObserver implements AccountListener {

        @Override
        public void challenge( String randomSalt, List<String> caps ) {
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            // The listener may be called off the render thread, so the GUI and the pending fields
            // are touched only in the queued task.
            getApplication().enqueue(() -> {
                if( success && pendingUser != null ) {
                    getState(LoginState.class, true).accountCreated(pendingUser, pendingPassword);
                    // Only the password field is cleared, and only on success; the user id stays
                    // in its field.
                    password.setText("");
                }
                pendingUser = null;
                pendingPassword = null;
            });
        }
    }
}
