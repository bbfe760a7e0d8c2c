/*
 * Opens RegisterActivity the way a user reaches it, by tapping the register link on the login
 * screen and replaying the captured intent, then fills the form. A successful sign-up must start
 * MainActivity with a cleared task and store a session. It must also publish a public key that
 * pairs with the private key kept on the device, and the new account must be able to log in again.
 * An email already in use must show the server's conflict error and store nothing.
 */
package com.privelor.auth;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.crypto.E2ee;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.LoginActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.RegisterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** RegisterActivity, opened from the login screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Rule public final TestBackend backend = new TestBackend();

    private RegisterActivity openRegisterFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        Intent i = shadowOf(login).getNextStartedActivity();
        // Confirms that the link targets RegisterActivity before its intent is replayed.
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
    }

    private static void fill(RegisterActivity r, String username, String email, String password) {
        ((EditText) r.findViewById(R.id.etUsername)).setText(username);
        ((EditText) r.findViewById(R.id.etEmail)).setText(email);
        ((EditText) r.findViewById(R.id.etPassword)).setText(password);
    }

    @Test public void aNewAccountIsSignedInWithItsOwnKeyPairAndCanLogInAgain() throws Exception {
        RegisterActivity reg = openRegisterFromLogin();
        fill(reg, "camille", "camille@demo.example", "camille-password");
        reg.findViewById(R.id.btnRegister).performClick();

        Intent main = Steps.nextScreen(reg);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the login and register screens from the back stack behind
        // MainActivity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        long id = Session.userId(app());
        assertEquals("camille", Session.username(app()));

        // The server holds the public key that pairs with the private key kept on the device:
        // another user's message to it opens with that private key.
        RemoteUser other = backend.register("dominique", "dominique@demo.example", "dominique-password");
        // The public key is read as another user sees it, from the server rather than from the
        // session, so the check covers what was actually uploaded.
        String theirView = other.get("users/" + id).getJSONObject("user").getString("publicKey");
        String ciphertext = E2ee.encrypt(other.privateKey, theirView, "bonjour");
        // Decrypting with the device's private key and the sender's public key recovers the text
        // only if the server's key and the device's key form one pair.
        assertEquals("bonjour", E2ee.decrypt(Session.privateKey(app()), other.publicKey, ciphertext));

        // Log in again with the new account.
        Session.clear(app());
        // A fresh login after clearing the session must give back the same user id, which shows
        // the account exists on the server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("camille@demo.example");
        ((EditText) login.findViewById(R.id.etPassword)).setText("camille-password");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), Steps.nextScreen(login).getComponent().getClassName());
        assertEquals(id, Session.userId(app()));
    }

    @Test public void anEmailAlreadyTakenShowsTheServersError() {
        RegisterActivity reg = openRegisterFromLogin();
        fill(reg, "someone", "demo@demo.example", "someone-password");
        reg.findViewById(R.id.btnRegister).performClick();

        // The test waits for any toast and then compares it, so a wrong message fails showing its
        // text instead of timing out.
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "the register reply");
        assertEquals("Cet email est déjà utilisé (409)", ShadowToast.getTextOfLatestToast());
        assertNull(Session.token(app()));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }
}
