package login;

import androidx.fragment.app.FragmentActivity;

/**
 * A sign-in under way: the screen that signs in. The chat token request of the sign-in reports to
 * an ActionDispatcher holding this session, which completes the login on this screen.
 */
public class LoginSession {

    public final FragmentActivity owner;

    public LoginSession(FragmentActivity owner) {
        this.owner = owner;
    }
}
