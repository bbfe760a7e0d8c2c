package com.privelor.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Ui;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Steps shared by this package's tests. */
final class AuthSteps {
    private AuthSteps() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Like Ui.waitFor, but also moves the main looper's clock on, for screens that post delayed work (Splash waits 1.8 s). */
    static void waitWithClock(BooleanSupplier condition, String what) {
        Ui.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, what);
    }

    /** The next screen the activity started, once it has started one. */
    static Intent nextScreen(Activity a) {
        Ui.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "a screen started by " + a.getClass().getSimpleName());
        return shadowOf(a).getNextStartedActivity();
    }

    /** The session a login on this device leaves behind, for screens opened after it (Splash and Login init ApiClient first). */
    static void signedInAs(RemoteUser u, String username) {
        Session.save(app(), u.token, null, u.privateKey, u.id, username, u.email);
        ApiClient.init(app());
    }
}
