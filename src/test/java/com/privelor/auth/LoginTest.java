/*
 * Drives LoginActivity and ForgotPasswordActivity in Robolectric against a TestBackend. Results
 * are checked through Session, toasts and the activities each screen starts. The tests cover the
 * quick demo login, a wrong password, an empty email, and a password reset using the code read
 * from the backend log. The single sign-on test plays the browser itself: it posts the authorize
 * form and feeds the redirect back to the running activity as a new intent. Ui.waitFor polls for
 * replies that arrive off the main thread.
 */
package com.privelor.auth;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.ForgotPasswordActivity;
import com.privelor.ui.LoginActivity;
import com.privelor.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** LoginActivity (password, quick-login and single sign-on) and ForgotPasswordActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule public final TestBackend backend = new TestBackend();

    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The SSO config request of onCreate has answered once the stand-in's SSO button shows.
        Ui.waitFor(() -> login.findViewById(R.id.btnSso).getVisibility() == View.VISIBLE, "SSO config");
        return login;
    }

    @Test public void quickLoginAsTheDemoUserStoresTheSessionAndOpensTheMainScreen() {
        LoginActivity login = openLogin();

        login.findViewById(R.id.btnQuickDemo).performClick();
        // Steps.nextScreen yields the started activity. The login screen must also finish itself,
        // so that going back does not return to it.
        Intent next = Steps.nextScreen(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotNull(Session.token(app()));
        // The seeded demo account is expected to carry id 2; the single sign-on test checks the
        // same id.
        assertEquals(2, Session.userId(app()));
        assertEquals("demo@demo.example", Session.email(app()));
        // A device key pair is made when the server holds none.
        assertNotNull(Session.privateKey(app()));
    }

    @Test public void wrongPasswordShowsTheServersErrorAndStoresNoSession() {
        LoginActivity login = openLogin();

        ((EditText) login.findViewById(R.id.etEmail)).setText("demo@demo.example");
        ((EditText) login.findViewById(R.id.etPassword)).setText("not-the-password");
        login.findViewById(R.id.btnLogin).performClick();
        // The login button comes back enabled once the reply has been handled, so it serves as the
        // signal that the request is over.
        Ui.waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled(), "the login reply");

        // The toast shows the server's message followed by the HTTP status in parentheses.
        assertEquals("Email ou mot de passe incorrect (401)", ShadowToast.getTextOfLatestToast());
        assertNull(Session.token(app()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test public void loginWithAnEmptyEmailSendsNoRequest() throws Exception {
        LoginActivity login = openLogin();
        // The global request counter is read after the SSO config request has answered, so only
        // requests caused by the click could change it.
        int before = ApiClient.getTotalRequestsCount();

        ((EditText) login.findViewById(R.id.etPassword)).setText("DEMO_PASSWORD");
        View btnLogin = login.findViewById(R.id.btnLogin);
        btnLogin.performClick();
        // Nothing signals that no request was sent, so the test sleeps briefly and drains the main
        // looper before checking that nothing happened.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The button is disabled only while a request is in flight.
        assertTrue(btnLogin.isEnabled());
        assertEquals(before, ApiClient.getTotalRequestsCount());
        assertNull(Session.token(app()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test public void forgottenPasswordIsResetWithTheCodeTheServerSent() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        ((EditText) forgot.findViewById(R.id.etEmail)).setText("demo@demo.example");
        forgot.findViewById(R.id.btnCode).performClick();
        Ui.waitFor(() -> "Code envoyé".equals(ShadowToast.getTextOfLatestToast()), "the code request");
        // The stand-in prints the code it would have mailed.
        Ui.waitFor(() -> resetCode() != null, "the reset code in the backend log");
        String code = resetCode();

        ((EditText) forgot.findViewById(R.id.etCode)).setText(code);
        ((EditText) forgot.findViewById(R.id.etPassword)).setText("a-new-password");
        forgot.findViewById(R.id.btnReset).performClick();
        // The reset screen finishing is the sign of a successful reply.
        Ui.waitFor(forgot::isFinishing, "the reset reply");

        assertEquals("Mot de passe mis à jour", ShadowToast.getTextOfLatestToast());
        // A refused login throws, as the ban test relies on, so this call alone shows the new
        // password was accepted.
        backend.login("demo@demo.example", "a-new-password");
    }

    @Test public void singleSignOnThroughTheBrowserOpensTheMainScreen() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        Ui.waitFor(() -> login.findViewById(R.id.btnSso).getVisibility() == View.VISIBLE, "SSO config");
        login.findViewById(R.id.btnSso).performClick();
        // The app opens the authorize URL through an outside intent; its query parameters are what
        // a browser would carry to the server.
        Uri authorize = shadowOf(login).getNextStartedActivity().getData();

        // The browser's part: the sign-in form posted with the parameters the app gave it.
        FormBody.Builder form = new FormBody.Builder().add("email", "demo@demo.example").add("password", "DEMO_PASSWORD");
        // Every query parameter is copied into the form, so the test does not depend on which ones
        // the app chooses to send.
        for (String name : authorize.getQueryParameterNames()) form.add(name, authorize.getQueryParameter(name));
        Request post = new Request.Builder().url(backend.url() + "/sso/authorize").post(form.build()).build();
        String redirect;
        // Redirects are not followed, so that the 302 status and its Location header can be read.
        // The body becomes the failure message if the status differs.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(post).execute()) {
            assertEquals(r.body().string(), 302, r.code());
            redirect = r.header("Location");
        }
        // The redirect is delivered as a VIEW intent through newIntent, the way an already running
        // LoginActivity receives the browser's callback.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

        assertEquals(MainActivity.class.getName(), Steps.nextScreen(login).getComponent().getClassName());
        assertEquals(2, Session.userId(app()));
    }

    private String resetCode() {
        String code = null;
        // The last matching log line wins, so a repeated code request would yield the newest code.
        // The code is the text after the line's last space.
        for (String line : backend.log) if (line.startsWith("reset-code demo@demo.example ")) code = line.substring(line.lastIndexOf(' ') + 1);
        return code;
    }
}
