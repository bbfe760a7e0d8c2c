/*
 * Checks where SplashActivity sends the user at start-up in four situations: no session with the
 * server unreachable, a stored session with the server unreachable, a valid stored session, and a
 * stored token the server refuses. Each test prepares Session and the server address, builds the
 * splash screen, and waits with AuthSteps.waitWithClock until the splash has started its next
 * activity. It then checks which screen that is and whether the token is still stored. Taken
 * together, the tests show that a stored session is cleared only when the server refuses it, not
 * when the server cannot be reached.
 */
package com.privelor.auth;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privelor.Session;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.ui.LoginActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** SplashActivity routes to the login screen or, with a valid stored session, to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Gives each test a backend to log users into; the last test relies on the app reaching it to
     * have its token refused.
     */
    @Rule public final TestBackend backend = new TestBackend();

    @Test public void splashWithTheServerDownEndsOnLogin() throws Exception {
        int closed;
        // Binding port 0 lets the system pick a free port. Closing the socket at the end of the
        // try leaves a port where nothing listens, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        TestBackend.pointAppAt("http://127.0.0.1:" + closed);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the Intent queued, so getNextStartedActivity below can
        // still take it; the clock is moved while polling so timed work in the splash can run.
        AuthSteps.waitWithClock(() -> shadowOf(splash).peekNextStartedActivity() != null, "Splash to leave");

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash removed itself, so going back does not return to it.
        assertTrue(splash.isFinishing());
    }

    /**
     * The token is saved by hand, with user id 2, and the server is unreachable; the splash treats
     * this as offline, keeps the token and skips login.
     */
    @Test public void splashWithAStoredSessionAndTheServerDownKeepsItAndSkipsLogin() throws Exception {
        Session.save(app(), "a-stored-token", null, null, 2, "demo", "demo@demo.example");
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        TestBackend.pointAppAt("http://127.0.0.1:" + closed);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AuthSteps.waitWithClock(() -> shadowOf(splash).peekNextStartedActivity() != null, "Splash to leave");

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("a-stored-token", Session.token(app()));
    }

    /**
     * The token here comes from a real login, so the server accepts it, and the same token must
     * still be stored after the splash moves on.
     */
    @Test public void splashWithAValidStoredSessionSkipsLogin() throws Exception {
        RemoteUser demo = backend.login("demo@demo.example", "DEMO_PASSWORD");
        Steps.signedInAs(demo, "demo");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AuthSteps.waitWithClock(() -> shadowOf(splash).peekNextStartedActivity() != null, "Splash to leave");

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(demo.token, Session.token(app()));
    }

    /**
     * The token is one the server never issued and the server is reachable this time. The refusal
     * must clear the stored token and send the user to login, unlike the unreachable case above.
     */
    @Test public void splashWithAStoredTokenTheServerRefusesClearsItAndEndsOnLogin() throws Exception {
        Session.save(app(), "token-the-server-never-issued", null, null, 2, "demo", "demo@demo.example");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AuthSteps.waitWithClock(() -> shadowOf(splash).peekNextStartedActivity() != null, "Splash to leave");

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(Session.token(app()));
    }
}
