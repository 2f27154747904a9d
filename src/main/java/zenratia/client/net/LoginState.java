/*
 * Shows a modal login form and turns the typed password into salted hashes for the account
 * service. challenge stores the server's salt and capability list, which login and hash both read.
 * login hashes the password with each configured authenticator the server lists, hashes again with
 * the salt prefixed, triggers "login", and then sends the credentials. loginSuccessful saves the
 * user id under a per-host startup setting, which initialize reads back to prefill the form.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.account.base.HashAuthenticator;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.client.ZenratiaConfig;
import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Login state that prompts for credentials.
 *
 */
public class LoginState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LoginState.class);

    private String hostIp;
    private String userIdSetting;

    private StateMachine<String, String> fsm;

    private String randomSalt;
    private List<String> caps;
    private HashAuthenticator[] auths = {HashAuthenticator.SHA512};

    private Container login;
    private TextField user;
    private PasswordField password;

    private ConnectionState connection;
    private AccountClientService account;

    public LoginState( String hostIp, StateMachine<String, String> fsm ) {
        this.hostIp = hostIp;
        this.fsm = fsm;
        setEnabled(false);
        // The key includes the host, so each server remembers its own last user id.
        userIdSetting = "login." + hostIp + ".userId";
    }

    public List<String> getCaps() {
        // Returns an empty list until challenge has supplied one.
        return caps == null ? Collections.emptyList() : caps;
    }

    public void challenge( String randomSalt, List<String> caps ) {
        log.info("salt:" + randomSalt + " caps:" + caps);
        this.randomSalt = randomSalt;
        this.caps = caps;
    }

    protected void login() {
        log.info("login()");

        String userId = user.getText().trim();
        // A blank user id or password returns silently, with no state transition. Trimming also
        // strips surrounding spaces from the password before hashing.
        if( userId.length() == 0 ) {
            return;
        }

        String pw = password.getText().trim();
        if( pw.length() == 0 ) {
            return;
        }

        Map<String, Object> creds = new HashMap<>();

        // Hash with each of our mechanisms that the server is capable of using.
        for( HashAuthenticator hash : auths ) {
            // With only SHA512 configured, creds holds at most one entry. If the server does not
            // list it, creds is empty and the login request is still sent.
            if( caps.contains(hash.getName()) ) {
                String pHashed = hash.hash(pw);
                // The stored value is hash(salt + hash(password)), keyed by the authenticator's
                // name.
                creds.put(hash.getName(), hash.hash(randomSalt + pHashed));
            }
        }

        // The state machine is moved first; the account service is told to log in afterwards.
        fsm.trigger("login", userId);
        account.login(userId, creds);
    }

    protected void back() {
        log.info("back()");
        fsm.trigger("back");
    }

    protected void createAccount() {
        log.info("createAccount()");
        fsm.trigger("create");
    }

    protected String hash( String s ) {
        for( HashAuthenticator hash : auths ) {
            log.info("checking hash:" + hash.getName());
            // Returns the result of the first configured authenticator the server lists, and
            // throws below when none match.
            if( caps.contains(hash.getName()) ) {
                return hash.hash(s);
            }
        }
        throw new UnsupportedOperationException("Server does not support any configured authenticators");
    }

    protected void accountCreated( String userId, String password ) {
        // Only the user id is copied into the form, for the user to complete.
        user.setText(userId);
    }

    protected void loginSuccessful() {
        // Save off the last used userId
        String id = ZenratiaConfig.getInstance().getStartupSetting(userIdSetting, (String)null);
        String userId = user.getText().trim();
        // Skips the write when the saved id already matches, so the config file is saved only when
        // the id changes.
        if( Objects.equals(id, userId) ) {
            return;
        }
        ZenratiaConfig.getInstance().getStartupSettings().put(userIdSetting, userId);
        ZenratiaConfig.save();
    }

    @Override
    protected void initialize( Application app ) {

        this.connection = getState(ConnectionState.class);
        this.account = connection.getService(AccountClientService.class);

        login = new Container(new ElementId("window"));
        login.addChild(new Label("Enter Login Information...", new ElementId("window.title")));

        Container props = login.addChild(new Container());
        props.addChild(new Label("User ID:"));
        user = props.addChild(new TextField(""), 1);
        user.setPreferredWidth(300);

        props.addChild(new Label("Password:"));
        password = props.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(300);

        Container buttons = login.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "login")));
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "back")));
        buttons.addChild(new Label("    "));
        buttons.addChild(new ActionButton(new CallMethodAction("Create New Account", this, "createAccount")));

        // The last used userId for this server
        String id = ZenratiaConfig.getInstance().getStartupSetting(userIdSetting, (String)null);
        // Prefills the last id used for this host, so onEnable then focuses the password field.
        if( id != null ) {
            user.setText(id);
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        globals.getPopupState().centerInGui(login);
        // The modal popup dims the rest of the screen with half-transparent black.
        globals.getPopupState().showModalPopup(login, new ColorRGBA(0f, 0f, 0f, 0.5f));

        // Focus goes to the user field when it is empty, otherwise to the password.
        if( user.getText().trim().length() == 0 ) {
            globals.requestFocus(user);
        } else {
            globals.requestFocus(password);
        }
    }

    @Override
    protected void onDisable() {
        // Closes the popup that onEnable opened, so each enable/disable pair shows and hides the
        // form once.
        GuiGlobals.getInstance().getPopupState().closePopup(login);
    }
}
