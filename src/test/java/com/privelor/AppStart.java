/*
 * Starts a TestBackend through the JUnit rule and launches SplashActivity under Robolectric. It
 * polls until the splash screen has started another activity, then rebuilds that activity from the
 * captured Intent. Finally it prints the backend URL and the name of the screen reached.
 */
package com.privelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (README: `mvn test -Dtest=AppStart`): starts the stand-in backend, launches
 * SplashActivity in Robolectric pointed at it, follows the screens it opens and prints the one reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule public TestBackend backend = new TestBackend();

    @Test public void start() {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the value is kept the moment
        // it is non-null. The one-element array is how the lambda writes it out, because a lambda
        // may only capture effectively final locals.
        Ui.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                "the splash screen to open the next screen");
        // Passing the captured Intent along means the reached activity sees the same extras and
        // data the splash screen gave it.
        Activity reached = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        System.out.println("Backend: " + backend.url());
        System.out.println("Reached: " + reached.getLocalClassName() + " (from " + screen.getLocalClassName() + ")");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent i) {
        try {
            // The class is loaded by the component's name so the Intent can be replayed through
            // buildActivity. A name that cannot be loaded becomes an IllegalStateException, which
            // fails the run.
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
