package com.privelor.auth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privelor.testing.Ui;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Steps shared by this package's tests. */
final class AuthSteps {
    private AuthSteps() {}

    /** Like Ui.waitFor, but also moves the main looper's clock on, for screens that post delayed work (Splash waits 1.8 s). */
    static void waitWithClock(BooleanSupplier condition, String what) {
        Ui.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, what);
    }
}
